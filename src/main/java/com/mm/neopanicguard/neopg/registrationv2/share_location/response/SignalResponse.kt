/*
 * Holds the Signal list that Gson reads from the "signals" key, on top of the DefaultJsonResponse
 * fields.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location.response

import com.google.gson.annotations.SerializedName
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse
import com.mm.neopanicguard.neopg.registrationv2.share_location.model.Signal

import java.util.ArrayList

data class SignalResponse(

    @SerializedName(value = "signals")
    val signals: ArrayList<Signal>

) : DefaultJsonResponse()
