/*
 * Gson-mapped message with type, ttl and data keys; ttl is read as a String.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Signal(
    @SerializedName("type")
    val type: String,
    @SerializedName("ttl")
    val ttl: String,
    @SerializedName("data")
    val data: Item
): Serializable
