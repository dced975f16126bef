/*
 * Wraps the SharedLocation returned for a shared event, along with the fields inherited from
 * DefaultJsonResponse.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location.response

import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse
import com.mm.neopanicguard.neopg.registrationv2.share_location.model.event.SharedLocation

data class ShareEventResponse(
    val sharedLocation: SharedLocation
) : DefaultJsonResponse()
