/*
 * Lets the user pick a journey start or end point by panning a map under a fixed pin. Each camera
 * move after the first converts the pin's position to coordinates, reverse geocodes them into the
 * shared `place` and shows the address or the raw coordinates. "Use location" stores `place` in
 * JourneyModel and closes the activity. "Add to saved" posts it to the server on a background
 * thread, refreshes the session's destination list, then stores it and tracks analytics on the UI
 * thread. The flow starts when BaseMapFragment calls setUpMap.
 */
package com.mm.neopanicguard.neopg.registrationv2.journey

import android.graphics.Point
import android.graphics.Rect
import android.location.Geocoder
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.fragment.BaseMapFragment
import com.mm.neopanicguard.neopg.fragment.JourneyFragment
import com.mm.neopanicguard.neopg.objects.CreatePlaceRequest
import com.mm.neopanicguard.neopg.objects.JourneyDataResponseJson
import com.mm.neopanicguard.neopg.objects.Place
import com.mm.neopanicguard.neopg.util.SA
import com.dalbedor.reportingtool.Common
import com.segment.analytics.Properties
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.EFragment
import java.io.IOException
import java.text.DecimalFormat

/**
 * Argument key, read in onViewCreated.
 */
private const val IS_START_KEY = "is_start_key"

@EFragment
open class JourneyDragPinFragment : BaseMapFragment() {

    /**
     * True when choosing the start point; this selects the pin color and the JourneyModel field
     * that gets written.
     */
    var isStartPoint = false

    companion object {
        @JvmStatic
        fun newInstance(isStartPoint: Boolean): JourneyDragPinFragment {
            // The JourneyDragPinFragment_ class is instantiated, not this one.
            return JourneyDragPinFragment_().apply {
                arguments = Bundle().apply {
                    putBoolean(IS_START_KEY, isStartPoint)
                }
            }
        }
    }

    /**
     * Created in onViewCreated. getAddress dereferences it with `!!`, so any lookup before that
     * point throws.
     */
    var geocoder: Geocoder? = null

    /**
     * Used to skip the first camera-change callback; the starting location is geocoded directly at
     * the end of initMapView.
     */
    private var notfirsttime: Boolean = false

    /**
     * A single instance updated in place by each lookup. The same reference, not a copy, is handed
     * to JourneyModel.
     */
    var place: Place = Place()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_journey_drag_pin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        geocoder = Geocoder(requireContext())

        arguments?.let {
            isStartPoint = it.getBoolean(IS_START_KEY, false)
        }

        // Both icons use the same color: green for a start point, red for an end point.
        requireView().findViewById<ImageView>(R.id.imageViewPointType).setImageDrawable(
            resources.getDrawable(
                if (isStartPoint) R.drawable.ic_pin_on_map_green else R.drawable.ic_pin_on_map_red
            )
        )
        requireView().findViewById<ImageView>(R.id.markerView).setImageDrawable(
            resources.getDrawable(
                if (isStartPoint) R.drawable.ic_pin_on_map_green else R.drawable.ic_pin_on_map_red
            )
        )

        // If tapped before any lookup has finished, a default Place is stored.
        requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutUseLocation).setOnClickListener {
            if (isStartPoint) {
                JourneyModel.startPoint = place
            } else {
                JourneyModel.endPoint = place
            }
            requireActivity().finish()
        }
        // The saved place's name is always the fixed string passed here.
        requireView().findViewById<Button>(R.id.buttonAddToSaved).setOnClickListener {
            savePlace(place, "android_place")
        }
    }

    @Background
    open fun savePlace(place: Place, name: String) {
        val body = CreatePlaceRequest().apply {
            this.name = name
            this.address = place.address
            this.latitude = place.latLng.latitude
            this.longitude = place.latLng.longitude
        }.multiValueMap()
        // On failure the destination list is left unchanged, but the point is still stored and the
        // screen still closes below.
        if (apiAction.createPlace(body).isSuccess) {
            // An IOException while fetching places leaves the session list null.
            Session.destinationListJson = try {
                Common.retrofitPGService.allPlaces.execute().body() as JourneyDataResponseJson?
            } catch (e: IOException) {
                null
            }
        }

        // The fragment can be detached while the network calls run; requireActivity would then
        // throw, so the UI update is skipped.
        if (isAdded) {
            requireActivity().runOnUiThread {
                if (isStartPoint) {
                    JourneyModel.startPoint = place
                    // This is tracked in addition to the destination_entered event that the
                    // JourneyModel setter sends.
                    SA.track(
                        SA.Event.event_journey_destination_saved,
                        Properties().putValue(SA.Property.destination_type.value, SA.Property.destination_start.value)
                    )
                } else {
                    JourneyModel.endPoint = place
                    SA.track(
                        SA.Event.event_journey_destination_saved,
                        Properties().putValue(SA.Property.destination_type.value, SA.Property.destination_end.value)
                    )
                }
                requireActivity().finish()
            }
        }
    }

    private fun initMapView() {
        if (mMap != null) {
            mMap.uiSettings.isMyLocationButtonEnabled = false
        }

        if (mMap != null) {
            // Centers the map on the session's current location at zoom 13.
            mMap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    Session.myCurrentLocation.latLng,
                    13.0f
                )
            )
        }
        notfirsttime = false
        if (mMap != null) {
            mMap.setOnCameraChangeListener {
                // Pin moves are ignored while a journey is in progress.
                if (Session.isJourneyStart) return@setOnCameraChangeListener
                if (notfirsttime) {
                    // The center of the visible area of the pin's parent view is projected to map
                    // coordinates, so the looked-up point is the one under that center.
                    val rect = Rect()
                    (requireView().findViewById<ImageView>(R.id.markerView).parent as View)
                        .getLocalVisibleRect(rect)
                    val latLng = mMap.projection
                        .fromScreenLocation(Point(rect.centerX(), rect.centerY()))
                    getAddressByCoord(latLng)
                }
                notfirsttime = true
            }
        }
        // Looks up the current location so an address shows before the user pans.
        val latLng: LatLng =
            Session.myCurrentLocation.latLng
        getAddressByCoord(latLng)
    }

    override fun setUpMap(googleMap: GoogleMap) {
        super.setUpMap(googleMap)
        // Any exception from map setup is logged and swallowed, so the screen stays open without
        // the map behavior.
        try {
            initMapView()
        } catch (ex: Exception) {
            Log.d(JourneyFragment.TAG, "setUpMap: e " + ex.message)
        }
    }

    @Throws(IOException::class)
    fun getAddress(latLng: LatLng): String {
        // Asks for at most one result; a null or empty answer returns "".
        val addresses = geocoder!!.getFromLocation(latLng.latitude, latLng.longitude, 1)
        if (addresses == null || addresses.isEmpty()) {
            return ""
        }
        val address = addresses[0]
        val addressFragments = ArrayList<String?>()
        // maxAddressLineIndex is -1 when the address has no lines, so the loop does not run and an
        // empty string is returned.
        for (i in 0..address.maxAddressLineIndex) {
            addressFragments.add(address.getAddressLine(i))
        }
        return TextUtils.join(System.getProperty("line.separator"), addressFragments)
    }

    open fun getAddressByCoord(latLng: LatLng) {
        try {
            // `place` is updated even when the fragment is detached; only the text update below is
            // skipped.
            val address = getAddress(latLng)
            place.address = address
            place.latLng = latLng
            if (isAdded) {
                requireActivity().runOnUiThread {
                    // A blank address falls back to formatted coordinates.
                    if (place.address.isNotBlank()) {
                        requireView().findViewById<TextView>(R.id.textViewAddress)?.text =
                            place.address
                    } else {
                        // The pattern has no required integer digit, so 51.507351 gives "51.5074"
                        // and -0.127758 gives "-.1278".
                        val decimalFormat = DecimalFormat("###.0000")
                        requireView().findViewById<TextView>(R.id.textViewAddress)?.text =
                            decimalFormat.format(place.latLng.latitude) + ", " + decimalFormat.format(
                                place.latLng.longitude
                            )
                    }
                }
            }

        } catch (ex: IOException) {
            // The geocoder failed; `place` keeps its previous values and the label is not changed.
            Log.d(JourneyFragment.TAG, "getAddressByCoord: e = " + ex.message)
        }
    }

}
