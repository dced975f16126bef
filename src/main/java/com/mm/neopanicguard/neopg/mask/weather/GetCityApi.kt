package com.mm.neopanicguard.neopg.mask.weather

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The weather service's reverse geocoding: the places at a location, nearest first.
 */
interface GetCityApi {

    @GET("reverse?limit=1&appid=WEATHER_APP_ID_PLACEHOLDER")
    suspend fun getCity(@Query("lat") lat: String, @Query("lon") lon: String): List<CityResponse>

}
