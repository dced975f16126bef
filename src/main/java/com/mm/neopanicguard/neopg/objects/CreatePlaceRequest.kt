/*
 * Builds the form body for creating a saved place. multiValueMap adds each set field in the order
 * name, address, latitude, longitude, with numbers written as their text.
 */
package com.mm.neopanicguard.neopg.objects

import org.springframework.util.LinkedMultiValueMap
import org.springframework.util.MultiValueMap

/**
 * A new saved place. Null fields are left out of the form.
 */
class CreatePlaceRequest {
    var name: String? = null
    var address: String? = null
    var latitude: Double? = null
    var longitude: Double? = null

    fun multiValueMap(): MultiValueMap<*, *> {
        return LinkedMultiValueMap<String, String>().apply {
            name?.let { add("name", it) }
            address?.let { add("address", it) }
            // Example: a latitude of 51.5 is added as "51.5".
            latitude?.let { add("latitude", it.toString()) }
            longitude?.let { add("longitude", it.toString()) }
        }
    }
}
