/*
 * Gson model of a restored meeting; StateManager parses both time strings and treats mandown equal
 * to 1 as true.
 */
package com.mm.neopanicguard.neopg.registrationv2.state

import com.google.gson.annotations.SerializedName

data class StateMeeting(
    @SerializedName("event_id") val eventId: Int,
    @SerializedName("alert_time") val alertTime: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("mandown") val mandown: Int,
)
