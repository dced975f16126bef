package com.mm.neopanicguard.neopg.objects

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * A journey point's coordinates, as decimal text.
 */
@Root(name = "location")
class LocationElement {
    @field:Element
    var latitude: String = ""

    @field:Element
    var longitude: String = ""
}
