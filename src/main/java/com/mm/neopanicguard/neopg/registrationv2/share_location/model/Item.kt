package com.mm.neopanicguard.neopg.registrationv2.share_location.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The data of a session signal: id is the shared-location event that GET
 * event/sharedLocation/{id} returns.
 */
data class Item(
    @SerializedName("id")
    val id: String
) : Serializable
