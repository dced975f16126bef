/*
 * Shared-location session data; every field defaults to zero or empty when omitted.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location.model

import java.io.Serializable

data class ShareLocationModel(
    val duration: Long = 0L,
    val startTime: Long = 0L,
    val eventId : String = "",
    val title: String = ""
):Serializable
