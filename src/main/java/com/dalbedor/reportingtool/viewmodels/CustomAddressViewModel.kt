/*
 * Turns a map point into a printable address, and typed text into a map point, each after a 750 ms
 * pause. The chosen result is written to Report. Both searches share one main-thread Handler, so
 * starting either one cancels any lookup of either kind still waiting out its delay. Results are
 * posted to LiveData for the screen to observe.
 */
package com.dalbedor.reportingtool.viewmodels

import android.app.Activity
import android.location.Geocoder
import android.location.Location
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.gms.maps.model.LatLng
import com.mm.neopanicguard.neopg.cache.Session
import com.dalbedor.reportingtool.Common
import com.dalbedor.reportingtool.models.Report
import com.dalbedor.reportingtool.response.AddressesResponse
import java.io.IOException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CustomAddressViewModel : ViewModel() {
    /**
     * Created on the first searchAddress call and reused after that; searchLocation never uses it.
     */
    private var geocoder: Geocoder? = null

    private val delayHandler = Handler(Looper.getMainLooper())

    private val _locationFromSearch = MutableLiveData<Location>()
    val locationFromSearch: LiveData<Location> = _locationFromSearch

    private val _addressFromLocation = MutableLiveData<String>()
    val addressFromLocation: LiveData<String> = _addressFromLocation

    fun onNext(fragment: Fragment) {
        // This is null if no reverse lookup has posted an address yet, or the last one failed.
        Report.whereAddress = addressFromLocation.value?.ifEmpty { null }
    }

    fun searchAddress(activity: Activity, location: LatLng) {
        if (geocoder == null) {
            geocoder = Geocoder(activity)
        }

        // Clearing pending callbacks is the debounce: if the pin moves again within 750 ms, only
        // the last position is looked up. A coroutine that has already been launched keeps
        // running.
        delayHandler.removeCallbacksAndMessages(null)
        delayHandler.postDelayed({
            // GlobalScope.launch with no dispatcher runs on the default background pool, which
            // keeps the blocking geocoder call off the main thread; results therefore go out
            // through postValue.
            GlobalScope.launch {
                try {
                    val places = geocoder!!.getFromLocation(
                        location.latitude,
                        location.longitude, 1
                    )
                    places?.firstOrNull()?.let {
                        if (it.maxAddressLineIndex >= 0) {
                            val address = it.getAddressLine(0)
                            // Each comma-space becomes a line break, so "1 Main St, Springfield"
                            // is shown on two lines.
                            _addressFromLocation.postValue(address.replace(", ", "\n"))
                        }
                    }
                } catch (e: Exception) {
                    // A failed reverse lookup clears the address so an earlier one is not kept
                    _addressFromLocation.postValue("")
                }
            }
        }, 750L)
    }

    fun searchLocation(activity: Activity, address: String) {
        delayHandler.removeCallbacksAndMessages(null)
        delayHandler.postDelayed({
            GlobalScope.launch {
                val place: AddressesResponse?
                try {
                    // The last known position is sent as "lat,lng", for example "51.5,-0.12".
                    val myLocation = Session.lastLocation
                    // Only the query and the location bias are passed; the other parameters keep their defaults
                    place = Common.retrofitGeofenceService.getPlaces(
                        address,
                        location = myLocation.latitude.toString() + "," + myLocation.longitude
                    ).execute().body()
                    // Only the first result is used. An empty list, a null body or missing
                    // geometry posts nothing, so observers keep the previous location.
                    place?.results?.let {
                        if (it.size > 0) {
                            it[0].geometry?.location?.let { location ->
                                val loc = Location("")
                                loc.latitude = location.lat
                                loc.longitude = location.lng
                                _locationFromSearch.postValue(loc)
                            }
                        }
                    }
                } catch (e: IOException) {
                    print(e)
                }
            }
        }, 750L)
    }

    /**
     * Writes to Report directly and leaves both LiveData values unchanged.
     */
    fun setCustomLocation(loc: Location) {
        Report.lat = loc.latitude
        Report.lon = loc.longitude
    }
}
