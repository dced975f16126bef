/*
 * Lets the user pick a custom location on a map, either by panning the camera or by typing a place
 * to search for. onViewCreated applies colours from Session settings, wires the listeners and
 * starts loading the MapView; onActivityCreated then creates the view model and observes its two
 * results. Each camera move asks the view model for the address at the map centre, which comes
 * back through addressFromLocation into the address label. Search text goes to searchLocation,
 * whose result comes back through locationFromSearch and moves the camera. The Next button stores
 * the camera centre and leaves, and every lifecycle callback is forwarded to the MapView.
 */
package com.dalbedor.reportingtool.fragments

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.mm.hollieguard.R
import com.mm.neopanicguard.neopg.cache.Session
import com.dalbedor.reportingtool.models.Report
import com.dalbedor.reportingtool.viewmodels.CustomAddressViewModel

class CustomAddressFragment: Fragment() {

    /**
     * Assigned only inside the getMapAsync callback, so handlers that can run before the map loads
     * check isInitialized first.
     */
    private lateinit var map: GoogleMap
    /**
     * Assigned in onActivityCreated, after onViewCreated has registered the listeners that use it;
     * those listeners use it only when the user or the map triggers them later.
     */
    private lateinit var viewModel: CustomAddressViewModel

    companion object {
        fun newInstance(): CustomAddressFragment {
            return CustomAddressFragment()
        }
    }


    /**
     * Fills the shape and draws a 1-pixel stroke in the same colour. Does nothing unless the
     * view's background is a GradientDrawable.
     */
    fun setBackground(view: View, stroke_color: Int) {
        val shape = view.background as? GradientDrawable

        shape?.let {
            it.setColor(stroke_color)
            it.setStroke(1, stroke_color)
        }
    }

    /**
     * A null colour leaves that part of the drawable unchanged. strokeWidth is in dp and must be
     * non-null whenever strokeColor is given; for example, 2f at a density of 2.0 becomes a
     * 4-pixel stroke.
     */
    fun setBackground(view: View, bgColor : Int?, strokeColor: Int?, strokeWidth : Float?) {
        val shape = view.background as? GradientDrawable

        shape?.let {
            if (bgColor != null) {
                it.setColor(bgColor)
            }

            if (strokeColor != null) {
                it.setStroke(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth!!, resources.displayMetrics).toInt(), strokeColor)
            }


        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.custom_address_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Color.parseColor throws IllegalArgumentException if a settings colour string cannot be
        // parsed, and every themed view below depends on it.
        requireView().findViewById<ImageView>(com.mm.neopanicguard.neopg.R.id.map_pin)
            .setColorFilter(Color.parseColor(Session.getInstance().settingsData.primary))

        // Stroke width here is 1 pixel, not dp
        (requireView().findViewById<Button>(com.mm.neopanicguard.neopg.R.id.button_next).background as? GradientDrawable)?.let {
            it.setColor(Color.parseColor(Session.getInstance().settingsData.primary_button))
            it.setStroke(1, Color.parseColor(Session.getInstance().settingsData.primary_button_outline))
        }

        requireView().findViewById<TextView>(com.mm.neopanicguard.neopg.R.id.map_address).setTextColor(Color.parseColor(Session.getInstance().settingsData.primary_font))

        setBackground(
            requireView().findViewById<ConstraintLayout>(com.mm.neopanicguard.neopg.R.id.cardView),
            Color.parseColor(Session.getInstance().settingsData.primary_bg)
        )

        // Gives the address box a white fill and a 2dp border in the primary background colour.
        setBackground(
            requireView().findViewById<LinearLayout>(com.mm.neopanicguard.neopg.R.id.address_root),
            Color.WHITE,
            Color.parseColor(Session.getInstance().settingsData.primary_bg),
            2f
        )

        requireView().findViewById<LinearLayout>(com.mm.neopanicguard.neopg.R.id.back_root).setOnClickListener {
            Router.onBack(this)
        }

        requireView().findViewById<TextView>(com.mm.neopanicguard.neopg.R.id.back).setText(R.string.back)

        requireView().findViewById<Button>(com.mm.neopanicguard.neopg.R.id.button_next).setOnClickListener {

            // Tapping Next before the map has loaded does nothing, because no camera position
            // exists yet.
            if (!::map.isInitialized)
                return@setOnClickListener

            val location = Location("")
            // The camera target is the centre of the map view, so the saved point is whatever lies
            // under the centre when Next is tapped.
            location.latitude = map.cameraPosition.target.latitude
            location.longitude = map.cameraPosition.target.longitude

            // The location is handed to the view model before the fragment pops itself.
            // PlaceDateFragment's shared instance is then told to refresh once the new value has
            // been passed on.
            viewModel.setCustomLocation(location)
            viewModel.onNext(this)

            Router.onBack(this)
            PlaceDateFragment.INSTANCE.refresh()
        }

        // MapView needs its lifecycle forwarded, starting with onCreate, before getMapAsync can
        // deliver a map.
        requireView().findViewById<MapView>(com.mm.neopanicguard.neopg.R.id.map_view).onCreate(savedInstanceState)
        requireView().findViewById<MapView>(com.mm.neopanicguard.neopg.R.id.map_view).getMapAsync { map ->

            if(!isAdded)
                // The map can arrive after the fragment has been detached, so setup is skipped in
                // that case.
                return@getMapAsync

            this@CustomAddressFragment.map = map

            // The camera reports movement repeatedly during a drag or an animation, so a reverse
            // lookup of the current centre starts many times. Each result arrives through
            // addressFromLocation.
            map.setOnCameraMoveListener {

                if(!isAdded)
                    return@setOnCameraMoveListener
                viewModel.searchAddress(requireActivity(), map.cameraPosition.target)
            }

            // Coordinates already stored on Report take priority; otherwise the camera opens on
            // Session.lastLocation. Both use zoom 15.
            if(Report.lat != null && Report.lon != null) {
                map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            Report.lat!!,
                            Report.lon!!
                        ), 15f
                    )
                )
            } else {
                val lastKnownLocation = Session.lastLocation

                map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            lastKnownLocation.latitude,
                            lastKnownLocation.longitude
                        ), 15f
                    )
                )
            }
        }


        // Clearing the text runs afterTextChanged with empty text, which starts no search and
        // hides this icon. The camera is then recentred on the last known location if the map is
        // ready.
        requireView().findViewById<ImageView>(com.mm.neopanicguard.neopg.R.id.image_clear_custom_address).setOnClickListener {
            requireView().findViewById<EditText>(com.mm.neopanicguard.neopg.R.id.edit_search_location).setText("")

            if (!::map.isInitialized)
                return@setOnClickListener

            val lastKnownLocation = Session.lastLocation

            map.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        lastKnownLocation.latitude,
                        lastKnownLocation.longitude
                    ), 15f
                )
            )
        }

        requireView().findViewById<EditText>(com.mm.neopanicguard.neopg.R.id.edit_search_location).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                s?.let {
                    // Empty text starts no search, so deleting characters down to an empty box
                    // leaves the map where it is.
                    if (it.isNotEmpty()) {
                        viewModel.searchLocation(requireActivity(), it.toString())
                    }
                } ?: run {
                    viewModel.searchLocation(requireActivity(), s.toString())
                }

                // The clear icon is shown while there is text and hidden, though it keeps its
                // space, when the box is empty.
                requireView().findViewById<ImageView>(com.mm.neopanicguard.neopg.R.id.image_clear_custom_address).visibility =
                    if (s == null || s.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        requireView().findViewById<EditText>(com.mm.neopanicguard.neopg.R.id.edit_search_location).setOnKeyListener(object :
            View.OnKeyListener {
            // Only the key-down of Search or Enter starts a search, and it uses the current text
            // even when that text is empty. Returning true consumes that key-down; every other key
            // event falls through to default handling.
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                // If the event is a key-down event on the "search" or "enter" button
                if (event.action == KeyEvent.ACTION_DOWN &&
                    (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER)
                ) {
                    viewModel.searchLocation(
                        requireActivity(),
                        requireView().findViewById<EditText>(com.mm.neopanicguard.neopg.R.id.edit_search_location).text.toString()
                    )

                    return true
                }

                return false
            }
        })
    }

    /**
     * onStart and onResume call super first and then forward to the MapView.
     */
    override fun onStart() {
        super.onStart()
        requireView().findViewById<MapView>(com.mm.neopanicguard.neopg.R.id.map_view).onStart()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<MapView>(com.mm.neopanicguard.neopg.R.id.map_view).onResume()
    }

    /**
     * onPause and onStop forward to the MapView before calling super, the reverse of the order
     * used when starting.
     */
    override fun onPause() {
        requireView().findViewById<MapView>(com.mm.neopanicguard.neopg.R.id.map_view).onPause()
        super.onPause()
    }

    override fun onStop() {
        requireView().findViewById<MapView>(com.mm.neopanicguard.neopg.R.id.map_view).onStop()
        super.onStop()
    }

    override fun onDestroyView() {
        // The MapView belongs to the fragment's view, so it is destroyed together with the view
        // rather than the fragment.
        requireView().findViewById<MapView>(com.mm.neopanicguard.neopg.R.id.map_view).onDestroy()
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to this fragment, so the view model survives configuration changes but is not
        // shared with other fragments.
        viewModel = ViewModelProvider(this).get(CustomAddressViewModel::class.java)

        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so the
        // handlers below run only while the view exists.
        viewModel.locationFromSearch.observe(viewLifecycleOwner,
            Observer<Location> { location -> onLocationFromSearch(location) })

        viewModel.addressFromLocation.observe(viewLifecycleOwner,
            Observer<String> { address -> onAddressFromLocation(address) })

    }

    /**
     * Moves the camera to the search result at zoom 15. The camera move listener then looks up
     * that point's address, which updates the address label.
     */
    fun onLocationFromSearch(location: Location) {
        map.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(
                    location.latitude,
                    location.longitude
                ), 15f
            )
        )
    }

    /**
     * Shows the address found for the current map centre in the label above the map.
     */
    fun onAddressFromLocation(address: String) {
        requireView().findViewById<TextView>(com.mm.neopanicguard.neopg.R.id.map_address).setText(address)
    }
}
