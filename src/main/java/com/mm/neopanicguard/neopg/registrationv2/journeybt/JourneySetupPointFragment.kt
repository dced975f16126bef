/*
 * Lets the user choose either the start or the finish point of a journey by typing a search,
 * picking a result from the list, dragging the map under a fixed center pin, or loading a saved
 * point through reload. Every path ends by setting the latLng field and the start_location text.
 * The Set Locations button copies both into JourneyModel.startPoint or endPoint and goes back. Two
 * one-time flags, skipTextWatcher and skipMapCamera, let code change the text or move the camera
 * without starting a new search or a reverse geocode. initMapView reads views through requireView,
 * so it completes only once the view exists; setUpMap logs any failure.
 */
package com.mm.neopanicguard.neopg.registrationv2.journeybt

import android.graphics.Point
import android.graphics.Rect
import android.location.Geocoder
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.api.GetPlacecesByTextFromGoogle_
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.fragment.BaseMapFragment
import com.mm.neopanicguard.neopg.fragment.JourneyFragment
import com.mm.neopanicguard.neopg.objects.AdressesGson
import com.mm.neopanicguard.neopg.objects.Place
import com.mm.neopanicguard.neopg.registrationv2.journey.JourneyModel
import com.mm.neopanicguard.neopg.registrationv2.journey.JourneySavedPointsFragment
import com.mm.neopanicguard.neopg.util.Utils

import java.io.IOException
import java.text.DecimalFormat

/**
 * Bundle key under which newInstance stores the start-or-finish flag that onViewCreated reads
 * back.
 */
internal const val ARG_PARAM_IS_START_POINT = "isStartPoint"

open class JourneySetupPointFragment : BaseMapFragment(), Reloadable {

    /**
     * True when editing the start point, false for the finish. It chooses the label, the pin icon,
     * the JourneyModel slot and the background rules.
     */
    var isStartPoint = false;

    /**
     * Location that Set Locations saves. It starts at Session.lastLocation and is replaced by a
     * stored point, a map drag, a picked search result or reload.
     */
    lateinit var latLng: LatLng
    var getPlacesByTextFromGoogle: GetPlacecesByTextFromGoogle_? = null
    /**
     * Current search results read by ResultsAdapter. It is null before the first search, which
     * leaves the list empty.
     */
    var places: ArrayList<Place>? = null
    var geocoder: Geocoder? = null

    /**
     * When true, the next afterTextChanged call only clears the flag, so text set by code does not
     * start a search.
     */
    var skipTextWatcher = false;
    /**
     * When true, the next camera change only clears the flag, so a camera move made by code does
     * not trigger a reverse geocode.
     */
    var skipMapCamera = true

    companion object {
        @JvmStatic
        fun newInstance(isStartPoint: Boolean): JourneySetupPointFragment_ {
            val args = Bundle()
            args.putBoolean(ARG_PARAM_IS_START_POINT, isStartPoint)
            val fragment = JourneySetupPointFragment_()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_journey_bt_setup_point, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments mean the finish point.
        isStartPoint = arguments != null && requireArguments().getBoolean(ARG_PARAM_IS_START_POINT)
        latLng = LatLng(Session.lastLocation.latitude, Session.lastLocation.longitude)

        if (isStartPoint) {
            requireView().findViewById<TextView>(R.id.text_view_start)
                    .setText(getString(R.string.start_lowercased))
            // The text watcher is not attached yet, so filling in a stored address here starts no
            // search.
            JourneyModel.startPoint?.let {
                updateLocationText(it.address)
                latLng = it.latLng
            }
        } else {
            requireView().findViewById<TextView>(R.id.text_view_start)
                    .setText(getString(R.string.finish))
            JourneyModel.endPoint?.let {
                updateLocationText(it.address)
                latLng = it.latLng
            }
        }

        geocoder = Geocoder(requireContext())
        getPlacesByTextFromGoogle = GetPlacecesByTextFromGoogle_(requireContext())
        // Request errors are ignored
        getPlacesByTextFromGoogle?.setRestErrorHandler {
        }
        // The adapter reads the places field directly, so replacing places and notifying is enough
        // to refresh the list.
        adapter = ResultsAdapter()
        requireView().findViewById<RecyclerView>(R.id.search_results).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.search_results).adapter = adapter

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            requireActivity().supportFragmentManager.popBackStack()
        }

        requireView().findViewById<Button>(R.id.buttonSetLocations).setOnClickListener {
            // Ignores taps while the progress bar shows, that is while a reverse geocode from a
            // map drag is pending, so the old text is not saved with new coordinates.
            if (requireView().findViewById<ProgressBar>(R.id.progressBar)
                            .visibility == View.VISIBLE) {
                return@setOnClickListener
            }
            // A fresh Place replaces any stored one. It takes whatever the field shows, typed or
            // picked, together with the current latLng.
            if (isStartPoint) {
                JourneyModel.startPoint = Place()
                JourneyModel.startPoint?.address = requireView().findViewById<EditText>(R.id.start_location).text.toString()
                JourneyModel.startPoint?.latLng = latLng
            } else {
                JourneyModel.endPoint = Place()
                JourneyModel.endPoint?.address = requireView().findViewById<EditText>(R.id.start_location).text.toString()
                JourneyModel.endPoint?.latLng = latLng
            }
            requireActivity().onBackPressed()
        }

        requireView().findViewById<EditText>(R.id.start_location).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (skipTextWatcher) {
                    skipTextWatcher = false
                    return
                }
                // Every edit made by the user runs a search and hides the map panel.
                getPlaces(s.toString())
                requireView().findViewById<ConstraintLayout>(R.id.map_root).visibility = View.GONE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        requireView().findViewById<Button>(R.id.buttonSetLocationOnMap).setOnClickListener {
            requireView().findViewById<ConstraintLayout>(R.id.map_root).visibility = View.VISIBLE

        }

        requireView().findViewById<Button>(R.id.saved_points_button).setOnClickListener {
            Utils.hideKeyboard(requireView())
            // The saved-points screen is added on top of this fragment and put on the back stack,
            // so Back returns here with this fragment's state kept.
            requireActivity().supportFragmentManager.beginTransaction()
                    .add(R.id.content_frame, JourneySavedPointsFragment.newInstance(isStartPoint), "JourneySavedPointsFragment")
                    .addToBackStack("JourneySavedPointsFragment")
                    .commitAllowingStateLoss();
        }

        // With no stored point, clears the field without starting a search. For the finish point,
        // the empty text also gives the red background.
        if ((if (isStartPoint) JourneyModel.startPoint else JourneyModel.endPoint) == null) {
            skipTextWatcher = true
            updateLocationText("")
        }
    }

    /**
     * Centers the map on latLng at zoom 16 and installs the listener that turns map drags into a
     * new location.
     */
    private fun initMapView() {
        if (mMap != null) {
            mMap.uiSettings.isMyLocationButtonEnabled = false
        }

        if (mMap != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))
        }

        // Set again here so that the first camera change after setup is not treated as a user
        // drag.
        skipMapCamera = true;
        if (mMap != null) {
            mMap.setOnCameraChangeListener { cameraPosition ->
                if (Session.isJourneyStart) {
                    return@setOnCameraChangeListener
                }
                if (!skipMapCamera) {
                    // Take the map point under the center pin as the new location
                    val extra = Rect()
                    // getLocalVisibleRect gives the visible part of the pin's parent, for example
                    // 0,0,1080,1200. Its center (540, 600) is converted to a map coordinate by the
                    // projection.
                    val mapLayout = (requireView().findViewById<ImageView>(R.id.center_pin)
                            .parent as View)
                    mapLayout.getLocalVisibleRect(extra)

                    val projection = mMap.projection
                    val point = Point(extra.centerX(), extra.centerY())
                    val centerMapLatLng = projection.fromScreenLocation(point)

                    latLng = centerMapLatLng
                    requireView().findViewById<ProgressBar>(R.id.progressBar)
                            .visibility = View.VISIBLE
                    // getAddressByCoord hides the progress bar again once the lookup ends, on
                    // success or IOException.
                    getAddressByCoord(latLng)
                }
                // Every change that gets past the journey check, skipped or not, re-arms handling
                // for the next one.
                skipMapCamera = false
            }
        }

        updatePinImage()
    }

    override fun setUpMap(googleMap: GoogleMap) {
        super.setUpMap(googleMap)
        // Errors while setting up the map are only logged, not rethrown.
        try {
            initMapView()
        } catch (e: Exception) {
            Log.d(JourneyFragment.TAG, "setUpMap: e ${e.message}")
        }
    }

    /**
     * Uses the start or the finish pin drawable depending on isStartPoint.
     */
    fun updatePinImage() {
        requireView().findViewById<ImageView>(R.id.center_pin)
                .setImageResource(if (isStartPoint) R.drawable.ic_journey_start_pin else R.drawable.ic_journey_finish_pin)

        // Re-adding the pin brings it to the front of its parent
        val parent = requireView().findViewById<ImageView>(R.id.center_pin)
                .parent as ViewGroup
        parent.removeView(requireView().findViewById<ImageView>(R.id.center_pin))
        parent.addView(requireView().findViewById<ImageView>(R.id.center_pin))
    }

    var adapter: ResultsAdapter? = null

    open fun getPlaces(text: String) {
        // Biases the search with the current position as "lat,lng"; for example, 51.5 and -0.12
        // give "51.5,-0.12".
        val currentLatLng = Session.myCurrentLocation.latLng.latitude.toString() + "," + Session.myCurrentLocation.latLng.longitude
        // The return value is used directly. With no client or no response, the null becomes the
        // fallback entry built in convertToArrayOfAddresses.
        val adressesGson = getPlacesByTextFromGoogle?.getAdresses(text, currentLatLng)
        updateListFromGooglePlaces(adressesGson)
    }

    /**
     * Replaces the whole list and redraws it.
     */
    open fun updateListFromGooglePlaces(adressesGson: AdressesGson?) {
        places = convertToArrayOfAddresses(adressesGson);
        adapter?.notifyDataSetChanged()
    }

    /**
     * Maps each result to a Place with id -1. A null response or null results yield one entry at
     * the current location, while an empty but non-null results list yields no entries.
     */
    private fun convertToArrayOfAddresses(addressesGson: AdressesGson?): ArrayList<Place> {
        val alphas = ArrayList<Place>()
        if (addressesGson != null && addressesGson.results != null) {
            val count = addressesGson.results.size
            for (i in 0 until count) {
                val place = Place()
                place.id = -1
                place.name = addressesGson.results[i].name
                place.address = addressesGson.results[i].current_address
                place.latLng = addressesGson.results[i].geometry.location.getlatLng()
                alphas.add(place)
            }
        } else {
            val place = Place()
            place.id = -1;
            place.name = ""
            // An empty address makes the list row show coordinates instead.
            if (Session.myCurrentLocation != null && Session.myCurrentLocation.address != null) {
                place.address = Session.myCurrentLocation.address
            } else {
                place.address = ""
            }
            place.latLng = Session.myCurrentLocation.latLng
            alphas.add(place)
        }

        return alphas
    }

    @Throws(IOException::class)
    fun getAddress(latLng: LatLng): String {
        val fromLocation = geocoder!!.getFromLocation(latLng.latitude, latLng.longitude, 1)
        if (fromLocation == null || fromLocation.isEmpty()) {
            return ""
        }
        val address = fromLocation[0]
        val fragments: ArrayList<String> = ArrayList()
        // maxAddressLineIndex is -1 when there are no lines, which makes the range empty and the
        // result an empty string.
        for (i in 0..address.maxAddressLineIndex) {
            fragments.add(address.getAddressLine(i));
        }
        val addressText = TextUtils.join(System.getProperty("line.separator"), fragments)
        return addressText
    }

    /**
     * Reverse-geocodes latLng and, if the fragment is still added, puts a non-blank result in the
     * field without starting a search. A blank result leaves the text unchanged.
     */
    open fun getAddressByCoord(latLng: LatLng) {
        try {
            val address = getAddress(latLng)
            this.latLng = latLng

            if (isAdded) {
                requireActivity().runOnUiThread {
                    if (address.isNotBlank()) {
                        skipTextWatcher = true
                        updateLocationText(address)
                    }
                }
            }
        } catch (e: IOException) {
            Log.d("JourneyFirstFragment", "getAddressByCoord: e = ${e.message}")
        }
        // Also reached after an IOException, so the progress bar is hidden after a failed lookup
        // too.
        requireActivity().runOnUiThread {
            requireView().findViewById<ProgressBar>(R.id.progressBar)
                    .visibility = View.GONE
        }
    }

    inner class ResultsAdapter : RecyclerView.Adapter<ResultsAdapter.ViewHolder>() {

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.journey_3_search_result_item_view, viewGroup, false))
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            // If places is null, the bind does nothing.
            val place = places?.get(position) ?: return

            if (place.address != null && !place.address.isBlank()) {
                viewHolder.address.text = place.address
            } else {
                // Results without an address show their coordinates with four decimals; for
                // example, 51.507351 becomes 51.5074.
                val format = DecimalFormat("###.0000")
                viewHolder.address.text = "${format.format(place.latLng.latitude)}, ${format.format(place.latLng.longitude)}"
            }

            // Picking a result moves the location there, fills the field and centers the map. Both
            // flags are set first, so neither a search nor a reverse geocode follows.
            viewHolder.rootLinearLayout.setOnClickListener {
                latLng = place.latLng
                skipTextWatcher = true;
                updateLocationText(place.address)
                requireView().findViewById<ConstraintLayout>(R.id.map_root).visibility = View.VISIBLE
                skipMapCamera = true
                if (mMap != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))
                }
                Utils.hideKeyboard(it)
            }
        }

        override fun getItemCount(): Int {
            // Zero rows until a search has stored places.
            return places?.size ?: 0
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val address: TextView = itemView.findViewById(com.mm.hollieguard.R.id.textViewAddress)
            val rootLinearLayout: View = itemView.findViewById(com.mm.hollieguard.R.id.rootLinearLayout)
        }
    }

    /**
     * Applies JourneyModel.savedPoint, if any, to the field, latLng and camera, and suppresses the
     * search and reverse geocode those changes would trigger. Does nothing when no point is saved.
     */
    override fun reload() {
        JourneyModel.savedPoint?.let {
            skipTextWatcher = true;
            skipMapCamera = true;
            updateLocationText(it.address)
            latLng = it.latLng
            if (mMap != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f))
            }
        }

    }

    /**
     * Routes to the start or the finish variant; both set the text and the field's background.
     */
    fun updateLocationText(text: String?) {
        if (isStartPoint)
            updateStartLocationText(text)
        else
            updateEndLocationText(text)
    }

    /**
     * The start field always gets the green background.
     */
    fun updateStartLocationText(text: String?) {
        requireView().findViewById<EditText>(R.id.start_location).setText(text)
        val layout = requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_start)
        setGreenBackground(layout)
    }

    /**
     * For the finish point, a null or empty text gives the red background, and any other text the
     * regular background.
     */
    fun updateEndLocationText(text: String?) {
        requireView().findViewById<EditText>(R.id.start_location).setText(text)
        if (text == null || text.isEmpty()) {
            val layout = requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_start)
            setRedBackground(layout)
        } else {
            val layout = requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_start)
            setBtColorBackground(layout)
        }
    }

    fun setRedBackground(view: View) {
        view.background = resources.getDrawable(R.drawable.main_registration_bt_red_background)
    }

    fun setGreenBackground(view: View) {
        view.background = resources.getDrawable(R.drawable.main_registration_green_background)
    }

    fun setBtColorBackground(view: View) {
        view.background = resources.getDrawable(R.drawable.main_registration_bt_color_background)
    }
}
