/*
 * Simple XML writes this as a start element; its three text children are left out while null, and
 * location is always written.
 */
package com.mm.neopanicguard.neopg.objects

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Where a journey starts, and when (localDateTime, "yyyy-MM-dd HH:mm:ss").
 */
@Root(name = "start")
class StartJourneyXml {
    @field:Element(required = false)
    var label: String? = null

    @field:Element(required = false)
    var address: String? = null

    @field:Element(required = false)
    var localDateTime: String? = null

    /**
     * Starts as a LocationElement with empty coordinate text until real values are set.
     */
    @field:Element(name = "location")
    var locationElement = LocationElement()
}
