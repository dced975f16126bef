/*
 * Gson model of a restored journey: its event id, start and end coordinates, and a creation time
 * that StateManager parses with Const.LOCATION_DATE_FORMAT.
 */
package com.mm.neopanicguard.neopg.registrationv2.state

import com.google.gson.annotations.SerializedName

data class StateJourney(
    @SerializedName("event_id") val journeyId: Int,
    @SerializedName("start_latitude") val startLatitude: Double,
    @SerializedName("start_longitude") val startLongitude: Double,
    @SerializedName("end_latitude") val endLatitude: Double,
    @SerializedName("end_longitude") val endLongitude: Double,
    @SerializedName("created_at") val createdAt: String
)
