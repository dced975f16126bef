/*
 * Holds the journey being set up in process-wide memory: the points, notes and a created flag.
 * Every assignment to startPoint or endPoint sends an analytics event before the value is stored,
 * including an assignment of null.
 */
package com.mm.neopanicguard.neopg.registrationv2.journey

import com.mm.neopanicguard.neopg.objects.Place
import com.mm.neopanicguard.neopg.util.SA
import com.segment.analytics.Properties

object JourneyModel {

    /**
     * A plain field with no tracking, unlike the two points below.
     */
    var savedPoint: Place? = null

    var startPoint: Place? = null
        set(value) {
            // Tracks an event on every assignment, even when the new value equals the old one.
            SA.track(
                SA.Event.event_destination_entered,
                Properties().putValue(SA.Property.destination_type.value, SA.Property.destination_start.value)
            )

            field = value
        }

    var endPoint: Place? = null
        set(value) {
            SA.track(
                SA.Event.event_destination_entered,
                Properties().putValue(SA.Property.destination_type.value, SA.Property.destination_end.value)
            )
            field = value
        }

    var notes: String? = null
    var journeyCreated: Boolean = false

}
