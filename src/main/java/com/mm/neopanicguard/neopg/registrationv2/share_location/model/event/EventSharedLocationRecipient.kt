/*
 * Carries one recipient's contact and device details, linked by a shared-location ID, with every
 * field nullable.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location.model.event

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class EventSharedLocationRecipient(
    val created_at: String?,
    val deleted_at: String?,
    val device_messaging_id: String?,
    val device_platform: String?,
    val email: String?,
    val event_shared_location_id: String?,
    val id: String?,
    val name: String?,
    val phone: String?,
    val updated_at: String?
):Parcelable
