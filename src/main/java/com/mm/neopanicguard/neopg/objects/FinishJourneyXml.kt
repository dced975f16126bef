/*
 * Simple XML writes this as a finish element with optional label and address children and a
 * location child.
 */
package com.mm.neopanicguard.neopg.objects

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Where a journey ends.
 */
@Root(name = "finish")
class FinishJourneyXml {
    /**
     * Left out of the written XML while null, because required is false.
     */
    @field:Element(required = false)
    var label: String? = null

    @field:Element(required = false)
    var address: String? = null

    /**
     * Starts as a LocationElement with empty coordinate text until real values are set.
     */
    @field:Element(name = "location")
    var locationElement = LocationElement()
}
