package com.mm.neopanicguard.neopg.mask.weather

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.mm.neopanicguard.neopg.BuildConfig
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.util.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Locale

/**
 * Data of the weather mask: the city the phone is in and its forecast, both asked of the weather
 * service for the phone's last known location. init() starts a fetch; MaskWeatherView observes
 * the results. Without a known location nothing is fetched and the mask keeps its loading view.
 */
object MaskWeatherViewModel {

    /** Root of the weather service (BuildConfig.WEATHER_ROOT, which the tests point at the stub server). */
    val weatherRoot: String
        get() = BuildConfig.WEATHER_ROOT

    private val currentCity = MutableLiveData<String>()
    private val currentWeather = MutableLiveData<WeatherResponse>()

    fun getCurrentCity(): LiveData<String> = currentCity

    fun getCurrentWeather(): LiveData<WeatherResponse> = currentWeather

    /**
     * Fetches city and forecast in the background for the last known location; each result is
     * posted when it arrives. A failed request is logged and leaves the last value in place.
     */
    fun init(context: Context) {
        val location = lastKnownLocation(context)
        if (location == null) {
            L.e("MaskWeatherViewModel: no known location, weather not fetched")
            return
        }
        val lat = String.format(Locale.US, "%.4f", location.latitude)
        val lon = String.format(Locale.US, "%.4f", location.longitude)
        val root = weatherRoot
        GlobalScope.launch(Dispatchers.IO) {
            try {
                currentWeather.postValue(retrofit(root + "data/2.5/").create(GetWeatherApi::class.java).getWeather(lat, lon))
            } catch (e: Exception) {
                L.e("MaskWeatherViewModel: weather request failed", e)
            }
            try {
                val places = retrofit(root + "geo/1.0/").create(GetCityApi::class.java).getCity(lat, lon)
                places.firstOrNull()?.name?.let { currentCity.postValue(it) }
            } catch (e: Exception) {
                L.e("MaskWeatherViewModel: city request failed", e)
            }
        }
    }

    private fun retrofit(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * The location the app last received (Session.lastLocation), otherwise the newest fix any
     * location provider still has. Null without either, or without location permission.
     */
    @SuppressLint("MissingPermission")
    private fun lastKnownLocation(context: Context): Location? {
        Session.lastLocation?.let { return it }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            manager.getProviders(true)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }
}
