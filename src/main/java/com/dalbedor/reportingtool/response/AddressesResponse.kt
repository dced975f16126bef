package com.dalbedor.reportingtool.response

import com.google.gson.annotations.SerializedName

/**
 * Reply of the Google Places text search; only each result's coordinates are read.
 */
class AddressesResponse(
        @SerializedName("results")
        val results: List<Result>? = null) {

    class Result(
            @SerializedName("geometry")
            val geometry: Geometry? = null)

    class Geometry(
            @SerializedName("location")
            val location: Location? = null)

    class Location(
            @SerializedName("lat")
            val lat: Double = 0.0,
            @SerializedName("lng")
            val lng: Double = 0.0)
}
