/*
 * Declares a Retrofit text-search GET whose query parameters are appended to the base URL. Callers
 * must pass query and location, while sensor, radius and key have defaults.
 */
package com.dalbedor.reportingtool

import com.dalbedor.reportingtool.response.AddressesResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface GeofenceServices {

    @GET("place/textsearch/json")
    fun getPlaces(@Query("query") query: String,
                  @Query("sensor") sensor: Boolean = true,
                  @Query("location") location: String,
                  @Query("radius") radius: Int = 5000,
                  @Query("key") key: String = "YOUR_GOOGLE_MAPS_API_KEY"): Call<AddressesResponse>
}
