/*
 * Declares a Retrofit endpoint that fetches hourly and daily metric weather for a latitude and
 * longitude.
 */
package com.mm.neopanicguard.neopg.mask.weather

import retrofit2.http.GET
import retrofit2.http.Query

interface GetWeatherApi {

    @GET("onecall?exclude=minutely&units=metric&sensor=true&mode=walking&appid=WEATHER_APP_ID_PLACEHOLDER")
    suspend fun getWeather(@Query("lat") lat: String, @Query("lon") lon: String): WeatherResponse

}
