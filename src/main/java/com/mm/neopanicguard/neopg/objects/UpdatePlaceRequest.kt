/*
 * Collects the fields for updating a saved place and turns them into a multi-value map of strings
 * for a form-style request.
 */
package com.mm.neopanicguard.neopg.objects

import org.springframework.util.LinkedMultiValueMap
import org.springframework.util.MultiValueMap

class UpdatePlaceRequest {
    var name: String? = null
    var address: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var radius: Int = 10

    /**
     * Null fields are left out, but radius is always added. An untouched request therefore sends
     * only radius with the value 10.
     */
    fun multiValueMap(): MultiValueMap<*, *> {
        return object : LinkedMultiValueMap<Any, Any>() {
            init {
                if (name != null) {
                    add("name", name!!)
                }

                if (address != null) {
                    add("address", address!!)
                }

                if (latitude != null) {
                    // Doubles are sent as Kotlin's toString text, so 51.5 becomes the string
                    // "51.5".
                    add("latitude", latitude.toString())
                }

                if (longitude != null) {
                    add("longitude", longitude.toString())
                }


                add("radius", radius.toString())


            }
        }
    }
}
