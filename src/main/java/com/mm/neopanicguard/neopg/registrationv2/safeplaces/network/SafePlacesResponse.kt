/*
 * Extends the shared JSON response with arrays of safe places grouped under string keys.
 */
package com.mm.neopanicguard.neopg.registrationv2.safeplaces.network

import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse

class SafePlacesResponse: DefaultJsonResponse() {
    var data: Map<String, Array<SafePlaceModel>>? = null
        private set
}
