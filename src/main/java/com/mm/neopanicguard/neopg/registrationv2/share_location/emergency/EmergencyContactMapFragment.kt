package com.mm.neopanicguard.neopg.registrationv2.share_location.emergency

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.fragment.BaseMapFragment
import com.mm.neopanicguard.neopg.registrationv2.share_location.LiveLocationContactsActivity
import com.mm.neopanicguard.neopg.registrationv2.share_location.model.event.SharedLocation
import com.mm.neopanicguard.neopg.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The "Map" tab of LiveLocationContactsActivity: the sharer's last known position, marked with
 * their avatar. The marker follows each update of the activity's shared location.
 */
class EmergencyContactMapFragment : BaseMapFragment() {

    /**
     * The host must be LiveLocationContactsActivity; the tab shares its LiveData.
     */
    private val sharedLocationLiveData: MutableLiveData<SharedLocation> by lazy {
        (activity as LiveLocationContactsActivity).sharedLocationLiveData
    }

    private var marker: Marker? = null

    /**
     * The camera is centred on the sharer once; later updates only move the marker, so the
     * user's pan and zoom stay.
     */
    private var shouldMove = true

    companion object {
        private const val AVATAR_SIZE = 100

        @JvmStatic
        fun newInstance(): Fragment = EmergencyContactMapFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_emergency_contact_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initMap()
        sharedLocationLiveData.observe(viewLifecycleOwner, ::updateMarker)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        // Data that arrived before the map was ready is drawn now.
        updateMarker(sharedLocationLiveData.value)
    }

    /**
     * Puts the marker at the share's latest location signal. A share without both coordinates
     * leaves the map as it is.
     */
    private fun updateMarker(sharedLocation: SharedLocation?) {
        val signal = sharedLocation?.event?.latest_event_location_signal ?: return
        val latitude = signal.latitude ?: return
        val longitude = signal.longitude ?: return
        val position = LatLng(latitude, longitude)
        val avatar = sharedLocation.event?.user?.avatar
        val context = requireContext().applicationContext

        viewLifecycleOwner.lifecycleScope.launch {
            val icon: BitmapDescriptor = withContext(Dispatchers.IO) {
                try {
                    Utils.convertToBitmap(
                        Glide.with(context)
                            .asDrawable()
                            .load(avatar)
                            .circleCrop()
                            .submit(AVATAR_SIZE, AVATAR_SIZE)
                            .get()
                    )
                } catch (e: Exception) {
                    // No avatar, or it could not be loaded: the placeholder marks the sharer.
                    Utils.convertToBitmap(ContextCompat.getDrawable(context, R.drawable.ic_placeholder_circle)!!)
                }
            }
            val map = mMap ?: return@launch
            marker?.remove()
            marker = map.addMarker(MarkerOptions().position(position).icon(icon))
            if (shouldMove) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15f))
                shouldMove = false
            }
        }
    }
}
