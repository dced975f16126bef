/*
 * Handles the place-and-date step of a report. It fills in the Report coordinates,
 * reverse-geocodes them into an address, loads the report configuration for that point and then
 * lets Router move to the next step. The address and place searches wait 750 ms on a shared
 * main-thread Handler before running, and publish their results through LiveData. The Geocoder is
 * created on first use and then reused, while Report and Session hold the state that later steps
 * read.
 */
package com.dalbedor.reportingtool.viewmodels

import android.app.Activity
import android.location.Geocoder
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.mm.hollieguard.R
import com.mm.neopanicguard.neopg.activity.MainActivity
import com.mm.neopanicguard.neopg.cache.Session
import com.dalbedor.reportingtool.Common
import com.dalbedor.reportingtool.fragments.CustomAddressFragment
import com.dalbedor.reportingtool.fragments.Router
import com.dalbedor.reportingtool.models.Report
import com.dalbedor.reportingtool.models.ReportsConfig
import java.io.IOException
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PlaceDateViewModel : ViewModel() {

    /**
     * Shared by searchAddress and searchLocation. Each call clears every pending callback, so a
     * new search of either kind cancels a waiting search of the other kind too.
     */
    private val delayHandler: Handler = Handler(Looper.getMainLooper())
    private val mutableLocationFromSearch = MutableLiveData<Location>()
    private val mutableAddressFromLocation = MutableLiveData<String>()
    val locationFromSearch: LiveData<Location> get() = mutableLocationFromSearch
    val addressFromLocation: LiveData<String> get() = mutableAddressFromLocation
    /**
     * Created by whichever of onNext or searchAddress runs first, then reused by both.
     */
    private var geocoder: Geocoder? = null

    /**
     * Fills in missing coordinates, reverse-geocodes them on the IO dispatcher to set
     * Report.whereAddress, then shows the loading view and calls loadConfig. It does nothing when
     * the fragment has no view.
     */
    fun onNext(fragment: Fragment) {

        if (fragment.view == null)
            return

        if (geocoder == null) {
            geocoder = Geocoder(fragment.requireActivity())
        }

        // Coordinates already set by setCustomLocation are kept; only null values fall back to the
        // device's last known location.
        if (Report.lat == null) {
            Report.lat = Session.lastLocation.latitude
        }

        if (Report.lon == null) {
            Report.lon = Session.lastLocation.longitude
        }

        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // A geocoding IOException gives null, so Report.whereAddress keeps its previous
                // value and the config load still goes ahead.
                val addresses = try {
                    geocoder!!.getFromLocation(Report.lat!!, Report.lon!!, 1)
                } catch (e: IOException) {
                    null
                }
                addresses?.firstOrNull()?.let { address->
                    if (address.maxAddressLineIndex >= 0) {
                        Report.whereAddress = address.getAddressLine(0)
                    }
                }

                // If the view was destroyed while geocoding ran, this stops here without loading
                // the config.
                val loading = fragment.view?.findViewById<View>(R.id.loading) ?: return@withContext
                // This block runs on the IO dispatcher, so the visibility change is posted to the
                // UI thread.
                fragment.requireActivity().runOnUiThread {
                    loading.visibility = View.VISIBLE
                }
                loadConfig(fragment, loading)
            }
        }
    }

    /** Loads the report configuration for Report.lat/lon (it holds the categories), then shows the next step. */
    private fun loadConfig(fragment: Fragment, loading: View?) {
        // get configuration on for new address
        fragment.requireActivity().runOnUiThread {
            // The request for the current Report coordinates runs asynchronously, and its result
            // is handled in the callbacks below.
            Common.retrofitPGService.getConfig(Report.lat!!, Report.lon!!).enqueue(object :
                Callback<ReportsConfig> {
                override fun onResponse(
                    call: Call<ReportsConfig>,
                    response: Response<ReportsConfig>
                ) {
                    // When the fragment is detached or there is no loading view, the response is
                    // dropped: Session.config is not updated and no navigation happens.
                    if (loading == null || !fragment.isAdded)
                        return

                    fragment.requireActivity().runOnUiThread {
                        loading.visibility =  View.INVISIBLE
                    }

                    val body = response.body()
                    // Retrofit gives a null body for unsuccessful HTTP responses, so the HTTP
                    // status message is shown instead.
                    if (body == null) {
                        (fragment.requireActivity() as MainActivity).showErrorSnackbar(response.message())
                    } else if (body.success != false) {
                        Session.config = body
                        Router.onNext(fragment)
                    } else {
                        // Only the first error message is shown, and nothing is shown if the error
                        // list is null or empty.
                        body.error?.firstOrNull()?.let {
                            (fragment.requireActivity() as MainActivity).showErrorSnackbar(it)
                        }
                    }
                }

                override fun onFailure(call: Call<ReportsConfig>, t: Throwable) {
                    if (loading != null && fragment.isAdded) {
                        fragment.requireActivity().runOnUiThread {
                            loading.visibility =  View.INVISIBLE
                            (fragment.requireActivity() as MainActivity).showErrorSnackbar(t.localizedMessage)
                        }
                    }
                }
            })
        }
    }

    /**
     * Drops any custom location and address, resets the coordinates to the last device location
     * and loads the config without geocoding. requireView throws if the fragment has no view.
     */
    fun onSkip(fragment: Fragment) {
        Report.lat = Session.lastLocation.latitude
        Report.lon = Session.lastLocation.longitude
        Report.whereAddress = null
        val loading = fragment.requireView().findViewById<View>(R.id.loading)
        loading.visibility = View.VISIBLE
        loadConfig(fragment, loading)
    }

    fun searchAddress(activity: Activity, location: LatLng) {

        if (geocoder == null) {
            geocoder = Geocoder(activity)
        }

        // Debounce: for example, three calls within 750 ms result in a single geocode, for the
        // LatLng of the last call.
        delayHandler.removeCallbacksAndMessages(null)
        delayHandler.postDelayed({

            // The blocking geocoder call runs off the main thread, and postValue is used because
            // the result is set from a background thread.
            GlobalScope.launch {

                val addresses = try {
                    geocoder!!.getFromLocation(location.latitude, location.longitude, 1)
                } catch (e: IOException) {
                    null
                }

                addresses?.firstOrNull()?.let { address->
                    if (address.maxAddressLineIndex >= 0) {
                        mutableAddressFromLocation.postValue(address.getAddressLine(0))
                    }
                }

            }

        }, 750)
    }

    /**
     * Runs a text search on the places service, weighted toward the last device location, and
     * posts the coordinates of the first result to locationFromSearch.
     */
    fun searchLocation(activity: Activity, address: String) {

        delayHandler.removeCallbacksAndMessages(null)
        delayHandler.postDelayed({

            GlobalScope.launch {

                try {
                    val lastLocation = Session.lastLocation
                    val response = Common.retrofitGeofenceService.getPlaces(address, location = "${lastLocation.latitude},${lastLocation.longitude}").execute()

                    // A missing body, an empty result list, or a result without geometry or
                    // location posts nothing.
                    response.body()?.results?.let { foundAddresses ->
                        if (foundAddresses.size > 0) {
                            foundAddresses[0].geometry?.let { geometry ->
                                geometry.location?.let { location ->
                                    val _loc = Location("")
                                    _loc.latitude = location.lat
                                    _loc.longitude = location.lng
                                    mutableLocationFromSearch.postValue(_loc)
                                }
                            }
                        }
                    }
                } catch (e: IOException){
                    print(e)
                }
            }

        }, 750)
    }

    /**
     * Coordinates set here are kept by onNext instead of being replaced by the last device
     * location.
     */
    fun setCustomLocation(loc: Location) {
        Report.lat = loc.latitude
        Report.lon = loc.longitude
    }

    fun setDate(date: Date) {
        Report.date = date
    }

    fun onCustomAddress(fragment: Fragment) {
        val addFragment = CustomAddressFragment.newInstance()
        // Replaces the content frame and adds the step to the back stack, tagged with the class's
        // simple name; commitAllowingStateLoss lets the commit go ahead even after the activity
        // state has been saved.
        fragment.requireActivity().supportFragmentManager.beginTransaction().replace(R.id.content_frame, addFragment, addFragment::class.java.simpleName).addToBackStack(addFragment::class.java.simpleName).commitAllowingStateLoss()
    }

}
