/*
 * Rebuilds the journey, meeting and alert that the login response reports as active and hands each
 * one to the ActionActivity. It parses the session's state JSON and walks its keys twice, then
 * records the result in two flags. A null or empty state restores nothing, but the method still
 * marks the state as restored.
 */
package com.mm.neopanicguard.neopg.registrationv2.state

import android.os.Handler

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.mm.neopanicguard.neopg.Const
import com.mm.neopanicguard.neopg.Storage
import com.mm.neopanicguard.neopg.activity.ActionActivity
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.objects.Place
import com.mm.neopanicguard.neopg.registrationv2.journey.JourneyModel
import com.mm.neopanicguard.neopg.util.Utils

import java.util.Date
import java.util.TimeZone

import org.json.JSONObject

object StateManager {
    /**
     * Set to true once a stored alert is found; nothing in this object resets it.
     */
    var isRestoredAlert = false
    /**
     * Becomes true at the end of every restoreState call, even when there was no state to restore.
     */
    var isStateRestored = false
    fun restoreState(activity: ActionActivity){
        // Server times are read as UTC; this changes the shared format object for every other
        // caller that uses it.
        Const.LOCATION_DATE_FORMAT.timeZone = TimeZone.getTimeZone("UTC")

        val state = Session.getInstance().loginResponse.state
        var startJourneyTime: Date? = null
        if (!state.isNullOrEmpty()) {
            val jsonObject = JSONObject(state)
            for (key in jsonObject.keys()) {
                if (key == "Journey") {
                    val journeyJson = jsonObject[key]
                    val stateJourney = Gson().fromJson(journeyJson.toString(), StateJourney::class.java)
                    // Setup Start Journey Point
                    JourneyModel.startPoint = Place()
                    JourneyModel.startPoint?.latLng = LatLng(stateJourney.startLatitude, stateJourney.startLongitude)
                    JourneyModel.endPoint = Place()
                    JourneyModel.endPoint?.latLng = LatLng(stateJourney.endLatitude, stateJourney.endLongitude)
                    startJourneyTime = Const.LOCATION_DATE_FORMAT.parse(stateJourney.createdAt)
                    activity.restoreJourney()
                }
            }

            // This pass runs after startJourneyTime is known, so a meeting can be matched to the
            // journey whatever the key order in the JSON.
            for (key in jsonObject.keys()) {
                if (key == "Meeting") {
                    val meetingJson = jsonObject[key]
                    val stateMeeting = Gson().fromJson(meetingJson.toString(), StateMeeting::class.java)
                    val alertTime = Const.LOCATION_DATE_FORMAT.parse(stateMeeting.alertTime)
                    val createdAt = Const.LOCATION_DATE_FORMAT.parse(stateMeeting.createdAt)
                    // A meeting created within 5 seconds of the journey belongs to that journey
                    val isJourney = createdAt != null && startJourneyTime != null && Math.abs(startJourneyTime.time - createdAt.time) < 5000L

                    // An alert time 90 seconds from now gives 90; an alert time already past gives
                    // a negative value.
                    val timeLeft = ((alertTime.time - System.currentTimeMillis()) / 1000).toInt()
                    activity.restoreMeeting(timeLeft, stateMeeting.mandown == 1, isJourney)
                }
                else if (key == "Alert") {
                    val alertJson = jsonObject[key]
                    val stateAlert = Gson().fromJson(alertJson.toString(), StateAlert::class.java)
                    isRestoredAlert = true
                    // Starts the deterrent one second later on the Looper of the thread that
                    // created this Handler.
                    Handler().postDelayed({
                        Utils.startDeterrent(activity, Storage.TriggerType.getByValue(stateAlert.triggerType))
                    }, 1000)
                }
            }
        }
        isStateRestored = true
    }
}
