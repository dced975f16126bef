/*
 * Lets the user choose how to set a journey's start or end point: search for a location, drag a
 * pin on a map, or pick a saved location. The start/end flag from the arguments selects the pin
 * icon and the title, and it is passed on to whichever screen is opened next. Each choice adds
 * that screen on top of this one in fragment_container with a back stack entry, so pressing back
 * returns here. Once the map from BaseMapFragment is ready, it is centred on the session's current
 * location.
 */
package com.mm.neopanicguard.neopg.registrationv2.journey

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.fragment.BaseMapFragment

private const val IS_START_KEY = "is_start_key"

open class JourneySetPointTypeFragment : BaseMapFragment() {

    /**
     * False, the default, means the end point.
     */
    open var isStartPoint = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_journey_set_point_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without arguments, the screen shows the end-point icon and title.
        if (getArguments() != null) {
            isStartPoint = getArguments()!!.getBoolean(IS_START_KEY, false)
        }

        getView()!!.findViewById<ImageView>(R.id.imageViewPointType)
            .setImageDrawable(
                resources.getDrawable(
                    if (isStartPoint) {
                        R.drawable.ic_pin_on_map_green
                    } else {
                        R.drawable.ic_pin_on_map_red
                    }
                )
            )

        getView()!!.findViewById<TextView>(R.id.textViewPointType).setText(
            if (isStartPoint) {
                R.string.journey_start_location
            } else {
                R.string.journey_end_location
            }
        )

        // Delegates to the activity's back handling, which pops the top back stack entry or leaves
        // the activity.
        getView()!!.findViewById<ConstraintLayout>(R.id.constraintLayoutBack).setOnClickListener(
            View.OnClickListener {
                requireActivity().onBackPressed()
            })

        // Uses add rather than replace, so this fragment stays underneath and reappears when the
        // pushed screen is popped.
        getView()!!.findViewById<ConstraintLayout>(R.id.constraintLayoutSearchLocation)
            .setOnClickListener(View.OnClickListener {
                requireActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container,  JourneySearchLocationFragment.newInstance(isStartPoint))
                    .addToBackStack("JourneySearchLocationFragment")
                    .commit()
            })

        getView()!!.findViewById<ConstraintLayout>(R.id.constraintLayoutDragPinOnMap)
            .setOnClickListener(View.OnClickListener {
                requireActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container,  JourneyDragPinFragment.newInstance(isStartPoint))
                    .addToBackStack("JourneyDragPinFragment")
                    .commit()
            })

        getView()!!.findViewById<ConstraintLayout>(R.id.constraintLayoutUseSavedLocation)
            .setOnClickListener(View.OnClickListener {
                requireActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container,  JourneySavedLocationsFragment.newInstance(isStartPoint))
                    .addToBackStack("JourneySavedLocationsFragment")
                    .commit()
            })

    }


    /**
     * Runs the base setup first so that mMap is in place before initMapView reads it.
     */
    override fun setUpMap(googleMap: GoogleMap) {
        super.setUpMap(googleMap)
        initMapView()
    }

    /**
     * Hides the my-location button and jumps the camera, without animation, to the current
     * location at zoom 13; both steps are skipped while mMap is null.
     */
    private fun initMapView() {
        if (mMap != null) {
            mMap.uiSettings.isMyLocationButtonEnabled = false
        }
        if (mMap != null) {
            mMap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    Session.myCurrentLocation.latLng,
                    13f
                )
            )
        }
    }

    companion object {
        /**
         * Creates the JourneySetPointTypeFragment_ subclass with the flag stored in the arguments
         * that onViewCreated reads.
         */
        @JvmStatic
        fun newInstance(isStartPoint: Boolean): JourneySetPointTypeFragment = JourneySetPointTypeFragment_().apply {
            arguments = Bundle().apply {
                putBoolean(IS_START_KEY, isStartPoint)
            }
        }
    }
}
