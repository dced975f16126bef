/*
 * Shows a map for an active location share. Its title comes from a ShareLocationModel that Gson
 * parses from default preferences, and its stop button calls the host's listener. The camera
 * centres on the session's current location at zoom 15 exactly once, from onMapReady or
 * onLocationChanged, whichever finds the map first. The host pushes duration text in through
 * updateTime.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location

import android.location.Location
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.gson.Gson
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.fragment.BaseMapFragment
import com.mm.neopanicguard.neopg.registrationv2.share_location.model.ShareLocationModel

open class MapShareLocationFragment: BaseMapFragment() {

    /**
     * Cleared after the first successful camera move, so later location updates leave the user's
     * panning alone.
     */
    private var shouldMove = true

    /**
     * The stop-sharing button invokes this; when no callback is set, the click does nothing.
     */
    var listener: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_map_share_location,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initMap()
        requireView().findViewById<TextView>(R.id.tvNames).text = model.title
        requireView().findViewById<Button>(R.id.btnStopSharing).setOnClickListener {
            listener?.invoke()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        // Centring is skipped when either coordinate is exactly 0.0, and onLocationChanged gets
        // another chance later.
        if (Session.myCurrentLocation.latLng.latitude != 0.0 &&
            Session.myCurrentLocation.latLng.longitude != 0.0 ) {
            moveCamera()
        }
    }

    fun updateTime(text: String) {
        // requireView throws if the view is gone, so callers may use this only while the view
        // exists.
        requireView().findViewById<TextView>(R.id.tvDuration)?.let {
            it.text = text
        }
    }

    /**
     * Read on first access, which is the title lookup in onViewCreated. A missing key falls back
     * to the default and so to a new ShareLocationModel().
     */
    private val model: ShareLocationModel by lazy {
        val modelString = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getString("SHARE_LOCATION_KEY", "")

        if (modelString != "") {
            Gson().fromJson(modelString, ShareLocationModel::class.java)
        } else {
            ShareLocationModel()
        }
    }

    private fun moveCamera() {
        // With no map yet, nothing happens and shouldMove stays true, so a later call still
        // centres the camera.
        mMap?.let { map ->
            if (shouldMove) {
                map.uiSettings.isMyLocationButtonEnabled = false
                map.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        Session.myCurrentLocation.latLng,
                        15f
                    )
                )
                shouldMove = false
            }
        }
    }

    override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)
        moveCamera()
    }
}
