/*
 * Decides, from each new location fix, whether the user has moved far enough from a stored start
 * point, after enough time, to warrant a journey prompt. The first fix after a reset only records
 * the start point in Session and restarts the timer. Later fixes are tested only once the
 * settings' prompt interval has passed, and then against the settings' distance. A positive result
 * moves the start point to the current fix, and resetPosition clears it so the next fix starts
 * over.
 */
package com.mm.neopanicguard.neopg.fragment

import android.location.Location

import com.google.android.gms.maps.model.LatLng
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.objects.login.SettingsResponse

object PromptJourneyHelper {
    /**
     * Timer state lives in this singleton, while the start point it pairs with lives in Session.
     */
    private var startTime = System.currentTimeMillis()

    fun analyzePosition(location: Location): Boolean {

        if (Session.startPosition == null) {
            startTime = System.currentTimeMillis()
            Session.startPosition = LatLng(location.latitude, location.longitude)
            return false
        }
        Session.getInstance().getSettingsData()?.let {
            // Settings give seconds, so 30 becomes 30000 ms; zero or less turns prompting off
            // entirely.
            val journeyPromptTime = (it.journeyPromptTimeSec * 1000).toLong()
            if (journeyPromptTime > 0) {
                var timeCompare = System.currentTimeMillis() - startTime
                if (timeCompare > journeyPromptTime) {
                    // Restarting here, even when the user has not gone far enough, makes the next
                    // distance check wait a full interval again.
                    startTime = System.currentTimeMillis()
                    val startPosition = Session.startPosition
                    if (isOutside(location, startPosition, it.journeyPromptDistance)) {
                        Session.startPosition = LatLng(location.latitude, location.longitude)
                        return true
                    }
                }
            }
        }

        return false
    }

    private fun isOutside(currentLocation: Location, startPosition: LatLng?, radius: Int): Boolean {
        val results = FloatArray(2)
        // distanceBetween writes the distance in metres to results[0], so radius is compared as
        // metres.
        Location.distanceBetween(startPosition!!.latitude, startPosition.longitude, currentLocation.latitude, currentLocation.longitude, results)
        return results[0] > radius
    }


    fun resetPosition() {
        Session.startPosition = null
    }
}
