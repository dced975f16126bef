package com.mm.neopanicguard.neopg.registrationv2.share_location.response

import com.google.gson.annotations.SerializedName
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse

/**
 * Reply to POST event/sharedLocation; id is the new share event, used later to delete it.
 */
class CreateShareLocationEventResponse : DefaultJsonResponse() {
    @SerializedName("id")
    var id: String? = null
        private set
}
