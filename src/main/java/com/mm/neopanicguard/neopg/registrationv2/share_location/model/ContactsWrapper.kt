/*
 * Groups the chosen contacts and groups with a duration and an Int durationText; Serializable so
 * it can pass through Java serialization.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location.model

import com.mm.neopanicguard.neopg.objects.OneContactResponse
import com.mm.neopanicguard.neopg.objects.OneGroupResponse
import java.io.Serializable

data class ContactsWrapper(val list: ArrayList<OneContactResponse>,
                           val groups: ArrayList<OneGroupResponse>,
                           val duration: Long,
                           val durationText:Int):Serializable
