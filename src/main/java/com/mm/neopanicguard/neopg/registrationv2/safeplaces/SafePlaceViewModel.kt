/*
 * Fetches the safe-place list once from the reporting service, keeps it in a shared map keyed by
 * place id, draws the places as map pins and passes pin taps back to a caller. loadSafePlaces runs
 * only when the session settings enable safe places: it fetches in a background coroutine and then
 * calls the caller's callback. drawOnMap reads whatever the shared map holds when it runs, so it
 * belongs after that callback. markerClickCallback must be assigned before any pin is tapped.
 */
package com.mm.neopanicguard.neopg.registrationv2.safeplaces

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.registrationv2.safeplaces.network.SafePlaceModel
import com.mm.neopanicguard.neopg.registrationv2.safeplaces.network.SafePlacesResponse
import com.mm.neopanicguard.neopg.util.Utils
import com.dalbedor.reportingtool.Common

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object SafePlaceViewModel {
    // list of all safe places
    var places: Map<Int, SafePlaceModel>? = null

    // callback triggered on marker click
    lateinit var markerClickCallback: OnMarkerClickCallback

    interface PlacesLoadedCallback {
        fun callback()
    }

    // loads the safe places (cached or from API) and then calls callback on completion
    fun loadSafePlaces(callback: PlacesLoadedCallback) {
        val session = Session.getInstance()
        if (session.settingsData.enable_safe_places) {
            // The callback runs on a background thread after both success and failure, because the
            // Result from fetchSafePlaces is discarded.
            GlobalScope.launch {
                fetchSafePlaces()
                callback.callback()
            }
        }
    }

    /**
     * Turns Retrofit's enqueue callback into a suspend call. A non-empty cached map is returned
     * without a request, so a null or empty map triggers a new fetch.
     */
    private suspend fun fetchSafePlaces(): Result<Map<Int, SafePlaceModel>?> = suspendCoroutine { continuation ->
        if (!places.isNullOrEmpty()) {
            continuation.resume(Result.success(places))
        } else {
            Common.retrofitPGService.safePlaces.enqueue(object : Callback<SafePlacesResponse> {
                override fun onResponse(call: Call<SafePlacesResponse>, response: Response<SafePlacesResponse>) {
                    val body = response.body()
                        ?: return continuation.resume(Result.failure(Exception("Empty response body (HTTP ${response.code()})")))

                    if (body.isSuccess) {
                        // When two places share an id, associateBy keeps the last one.
                        places = body.data?.get("1")?.associateBy { it.id }
                        continuation.resume(Result.success(places))
                    } else {
                        continuation.resume(Result.failure(Exception(body.flatError())))
                    }
                }

                override fun onFailure(call: Call<SafePlacesResponse>, t: Throwable) {
                    continuation.resume(Result.failure(t))
                }
            })
        }
    }

    interface OnMarkerClickCallback {
        fun callback(place: SafePlaceModel)
    }

    fun drawOnMap(map: GoogleMap) {
        // Markers and listeners are set on the main thread, where GoogleMap calls have to be made.
        GlobalScope.launch(Dispatchers.Main) {
            val pinIcon = Session.context.resources.getDrawable(R.drawable.ic_safe_place_pin)

            //draw markers
            places?.values?.forEach { place ->
                val marker = map.addMarker(
                    MarkerOptions()
                        .icon(Utils.convertToBitmap(pinIcon))
                        .position(LatLng(place.latitude, place.longitude))
                )

                // set place id as tag for marker
                marker?.tag = place.id
            }

            // setup marker click callback
            map.setOnMarkerClickListener { marker ->
                places?.run {
                    get(marker.tag as Int)?.let {
                        markerClickCallback.callback(it)
                    }
                }

                // Returning true consumes the tap, so the map skips its default camera move and
                // info window.
                return@setOnMarkerClickListener true
            }
        }
    }
}
