/*
 * Carries one location reading for an event: coordinates, accuracy, altitude and timestamps kept
 * as strings, with every field nullable.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location.model.event

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The Parcelable code is generated here, so no writeToParcel method needs to be written by hand.
 */
@Parcelize
data class LatestEventLocationSignal(
    val accuracy: Double?,
    val altitude: Double?,
    val created_at: String?,
    val deleted_at: String?,
    val device_utc_time: String?,
    val event_id: Int?,
    val ghost_mode: Int?,
    val id: Int?,
    val latitude: Double?,
    val longitude: Double?,
    val type: Int?,
    val updated_at: String?
):Parcelable
