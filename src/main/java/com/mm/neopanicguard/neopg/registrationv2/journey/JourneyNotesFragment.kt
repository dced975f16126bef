/*
 * Shows a notes editor over a map for the journey being set up. When the view is created, the text
 * box is filled from JourneyModel.notes. Save copies the box back into JourneyModel and finishes
 * the activity, while Back leaves without writing anything. Once BaseMapFragment passes the map to
 * setUpMap, the camera is centred on Session.myCurrentLocation.
 */
package com.mm.neopanicguard.neopg.registrationv2.journey

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.widget.AppCompatEditText

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.fragment.BaseMapFragment

import org.androidannotations.annotations.EFragment

@EFragment
open class JourneyNotesFragment : BaseMapFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): JourneyNotesFragment {
            // The @EFragment-generated subclass is the one that gets created, so the annotation
            // processing applies to it.
            return JourneyNotesFragment_()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_journey_2_notes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatEditText>(R.id.editTextJourneyNotes).setText(JourneyModel.notes)
        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            requireActivity().onBackPressed()
        }
        requireView().findViewById<Button>(R.id.buttonSaved).setOnClickListener {
            // Notes are written only here, so backing out leaves JourneyModel.notes as it was.
            JourneyModel.notes = requireView().findViewById<AppCompatEditText>(R.id.editTextJourneyNotes).text.toString()
            requireActivity().finish()
        }
    }

    override fun setUpMap(googleMap: GoogleMap) {
        super.setUpMap(googleMap)
        initMapView()
    }

    /**
     * mMap is called null-safely, so both steps are skipped if it is unset. Zoom 13 is fixed.
     */
    private fun initMapView() {
        mMap?.uiSettings?.isMyLocationButtonEnabled = false
        mMap?.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                Session.myCurrentLocation.latLng,
                13f
            )
        )
    }
}
