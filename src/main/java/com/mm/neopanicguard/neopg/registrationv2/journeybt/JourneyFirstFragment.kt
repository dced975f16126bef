/*
 * Lets the user pick a journey's start and end points on a map, look up their addresses, request a
 * route between them and then move on to the notes step. The points live in
 * JourneyModel.startPoint and endPoint, and the route lives in Session.googleDirectionsCoords.
 * Whether that list is empty decides what the set-locations and back buttons do and whether the
 * row backgrounds may change. isStartPoint picks which point the setup buttons, camera listener,
 * address lookup, reload and search results edit. Moving the map reverse-geocodes the spot under
 * the centre pin through getAddressByCoord. The first successful press of set-locations draws the
 * route, and the next press opens JourneyNotesFragment.
 */
package com.mm.neopanicguard.neopg.registrationv2.journeybt

import android.content.res.Resources
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import com.google.maps.android.SphericalUtil
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.MainActivity
import com.mm.neopanicguard.neopg.api.GetDirectionsFromGoogle
import com.mm.neopanicguard.neopg.api.GetDirectionsFromGoogle_
import com.mm.neopanicguard.neopg.api.GetPlacecesByTextFromGoogle_
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.fragment.BaseMapFragment
import com.mm.neopanicguard.neopg.fragment.JourneyFragment
import com.mm.neopanicguard.neopg.objects.AdressesGson
import com.mm.neopanicguard.neopg.objects.CreatePlaceRequest
import com.mm.neopanicguard.neopg.objects.CreatePlaceResponse
import com.mm.neopanicguard.neopg.objects.Place
import com.mm.neopanicguard.neopg.registrationv2.journey.JourneyModel
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialAppScreen
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialPresenter
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialView
import com.mm.neopanicguard.neopg.util.Utils

import java.io.IOException
import java.text.DecimalFormat

import org.androidannotations.annotations.EFragment

/**
 * Argument key for an optional end point; newInstance, onViewCreated and initMapView use the same
 * text as a literal string.
 */
const val EXTRA_END_POINT = "EXTRA_END_POINT"

/**
 * Serves as Reloadable, where reload re-shows the active point, and BackPressed, which routes to
 * the on-screen back button.
 */
@EFragment
open class JourneyFirstFragment : BaseMapFragment(), Reloadable, BackPressed, TutorialAppScreen{

    companion object {

        @JvmStatic
        fun newInstance(latLng: LatLng? = null): JourneyFirstFragment_{
            val fragment = JourneyFirstFragment_()
            if(latLng != null){
                val args = Bundle()
                args.putParcelable("EXTRA_END_POINT",latLng)
                fragment.arguments = args
            }
            return fragment
        }
    }

    /**
     * Built lazily on the first route request because its constructor needs requireContext(),
     * which only holds once the fragment is attached.
     */
    private val getDirectionsFromGoogle: GetDirectionsFromGoogle by lazy {
        GetDirectionsFromGoogle_(requireContext())
    }

    /**
     * Created in onViewCreated; getAddress dereferences it with !!, so any lookup must come after
     * that.
     */
    var geocoder: Geocoder? = null

    /**
     * Rows shown by ResultsAdapter; while null the adapter reports zero items.
     */
    var places: ArrayList<Place>? = null
    var adapter: ResultsAdapter? = null
    var getPlacesByTextFromGoogle: GetPlacecesByTextFromGoogle_? = null

    /**
     * Set by reload when the active point already has a name. The next getAddressByCoord then
     * keeps that name and leaves the text row alone, and clears the flag once it gets a non-blank
     * address.
     */
    var skipUpdateTextView: Boolean = false
    /**
     * Chooses which point the centre pin, camera lookups, reload and search picks edit; it starts
     * false, so the lookup in onViewCreated fills the end point.
     */
    var isStartPoint: Boolean = false
    /**
     * Set to true right before the address lookup or the back button writes a row's text.
     */
    var skipTextWatcher: Boolean = false
    /**
     * Starts true and is set true again after initMapView's first camera move, so the camera event
     * from that move is ignored; each later handled event sets it back to false.
     */
    var skipMapCamera = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_journey_bt_first, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both points start as fresh Place objects at the current location, so each new view
        // begins a clean journey even if JourneyModel held earlier points.
        JourneyModel.startPoint = Place()
        JourneyModel.startPoint!!.latLng = Session.myCurrentLocation.latLng

        geocoder = Geocoder(requireContext())

        getPlacesByTextFromGoogle = GetPlacecesByTextFromGoogle_(requireContext())
        // The empty handler means search request errors are not reported by this fragment.
        getPlacesByTextFromGoogle?.setRestErrorHandler { }

        JourneyModel.endPoint = Place()
        JourneyModel.endPoint!!.latLng = Session.myCurrentLocation.latLng

        // An end point passed through newInstance overrides the current location.
        arguments?.let {
            val tmpLatLng = it.getParcelable<LatLng>("EXTRA_END_POINT")
            if(tmpLatLng != null) {
                JourneyModel.endPoint!!.latLng = tmpLatLng
            }
        }
        // isStartPoint is still false here, so this reverse lookup replaces JourneyModel.endPoint
        // with a Place holding the looked-up address.
        getAddressByCoord(JourneyModel.endPoint!!.latLng!!)

        adapter = ResultsAdapter()
        requireView().findViewById<RecyclerView>(R.id.search_results).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.search_results).adapter = adapter



        requireView().findViewById<Button>(R.id.close_too_short_view_button).setOnClickListener {
            requireView().findViewById<ConstraintLayout>(R.id.too_short_view).visibility = View.INVISIBLE
        }



        requireView().findViewById<TextView>(R.id.route_hint_label).visibility = View.GONE

        // Saves the start point as a place; the activity's loading overlay is shown first and
        // addNewPoint hides it on every outcome.
        requireView().findViewById<LinearLayout>(R.id.startAddToSavedLocations).setOnClickListener {
            requireActivity().findViewById<View>(com.mm.hollieguard.R.id.viewLoading).visibility = View.VISIBLE
            JourneyModel.startPoint.let {
                addNewPoint(it!!)
            }
        }

        // Same as the start row, for the end point.
        requireView().findViewById<LinearLayout>(R.id.finishAddToSavedLocations).setOnClickListener {
            requireActivity().findViewById<View>(com.mm.hollieguard.R.id.viewLoading).visibility = View.VISIBLE
            JourneyModel.endPoint.let {
                addNewPoint(it!!)
            }
        }

        // With no route this press requests one, and once Session.googleDirectionsCoords holds a
        // route the same button opens the notes step. A press while either address lookup shows
        // its progress bar does nothing.
        requireView().findViewById<Button>(R.id.buttonSetLocations).setOnClickListener {
            if (requireView().findViewById<ProgressBar>(R.id.start_progressBar).visibility == View.VISIBLE ||
                requireView().findViewById<ProgressBar>(R.id.finish_progressBar).visibility == View.VISIBLE){
                //No action while in loading
            }else {
                if ((Session.googleDirectionsCoords == null || Session.googleDirectionsCoords.size == 0)) {
                    val  fromPoint = JourneyModel.startPoint?.latLng
                    val  toPoint = JourneyModel.endPoint?.latLng
                    // computeDistanceBetween gives metres, so points under 25 m apart, for example
                    // 20 m, show the too-short panel and no route is requested.
                    if (fromPoint != null && toPoint != null && SphericalUtil.computeDistanceBetween(fromPoint, toPoint) < 25){
                        requireView().findViewById<ConstraintLayout>(R.id.too_short_view).visibility = View.VISIBLE
                        return@setOnClickListener
                    }


                    requireView().findViewById<TextView>(R.id.route_hint_label).visibility = View.VISIBLE
                    getRoutPointsFromGoogle()
                    updateButtonsVisibility()
                }else{
                    // commitAllowingStateLoss lets the transaction go through even after the
                    // activity state was saved.
                    requireActivity().supportFragmentManager.beginTransaction()
                            .add(R.id.content_frame,JourneyNotesFragment.newInstance(),"JourneyNotesFragment")
                            .addToBackStack("JourneyNotesFragment").commitAllowingStateLoss()
                }
            }
        }

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            // With a route shown, Back returns to point editing instead of leaving the screen.
            if(Session.googleDirectionsCoords.size > 0){
                requireView().findViewById<LinearLayout>(R.id.startAddToSavedLocations).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.finishAddToSavedLocations).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.startAddedToSavedLocations).visibility = View.INVISIBLE
                requireView().findViewById<LinearLayout>(R.id.finishAddedToSavedLocations).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.route_hint_label).visibility = View.GONE
                mMap.clear()
                // The route list is cleared before the rows are reset because the background
                // helpers only act while it is empty; this restores the green start row and, since
                // the end text is empty, the red end row.
                Session.googleDirectionsCoords.clear()
                updateStartLocationText("")
                requireView().findViewById<EditText>(R.id.start_location).setTextColor(resources.getColor(R.color.black))
                updateEndLocationText("")
                requireView().findViewById<EditText>(R.id.finish_location).setTextColor(resources.getColor(R.color.black))
                requireView().findViewById<ImageView>(R.id.center_pin).visibility = View.VISIBLE

                // Called from the click handler on the UI thread, runOnUiThread runs these blocks
                // at once, so both rows are cleared again with skipTextWatcher set just before
                // each write.
                requireActivity().runOnUiThread {
                    skipTextWatcher = true
                    updateStartLocationText("")
                    requireActivity().runOnUiThread {
                        skipTextWatcher = true
                        updateEndLocationText("")
                    }
                }
                requireView().findViewById<Button>(R.id.buttonSetLocations).text = getString(R.string.set_locations)

            }else{
                // With no route, the journey points are dropped before going home so a later entry
                // starts fresh.
                JourneyModel.startPoint = null
                JourneyModel.endPoint = null
                JourneyModel.savedPoint = null

                (requireActivity() as MainActivity).goToHome()
            }
        }

        // Opens point setup for the start point and makes later camera lookups and search picks
        // edit the start point.
        requireView().findViewById<Button>(R.id.start_location_button).setOnClickListener {

            requireActivity().supportFragmentManager.beginTransaction()
                    .add(R.id.content_frame, JourneySetupPoint2Fragment.newInstance(true))
                    .addToBackStack("JourneySetupPointFragment").commit()
            isStartPoint = true
            updatePinImage()
        }

        requireView().findViewById<Button>(R.id.end_location_button).setOnClickListener {

            requireActivity().supportFragmentManager.beginTransaction()
                    .add(R.id.content_frame, JourneySetupPoint2Fragment.newInstance(false))
                    .addToBackStack("JourneySetupPointFragment").commit()
            isStartPoint = false
            updatePinImage()
        }


        // Both rows start empty: the start row goes green and, because its text is empty, the end
        // row goes red.
        updateStartLocationText("")
        updateEndLocationText("")

        // Waits 200 ms so the layout has been measured, then registers the from/to panel's screen
        // rectangle with the tutorial; the getView() check skips this if the view is gone by then.
        Handler().postDelayed({
            if(getView() != null && requireView().findViewById<ConstraintLayout>(R.id.fromToRoot) != null) {
                val location = IntArray(2)
                requireView().findViewById<ConstraintLayout>(R.id.fromToRoot).getLocationOnScreen(location)
                // The rectangle spans the panel's screen position plus its size; at (0, 300) with
                // a 1080×400 px panel it is (0, 300, 1080, 700).
                val rect = RectF(location[0].toFloat(),location[1].toFloat(),(location[0] + requireView().findViewById<ConstraintLayout>(R.id.fromToRoot).width).toFloat(),(location[1] + requireView().findViewById<ConstraintLayout>(R.id.fromToRoot).height).toFloat())
                TutorialPresenter.instance.addRect(TutorialPresenter.RectType.journeyFromTo, rect)
                TutorialPresenter.instance.setTutorialView(view.findViewById<View>(R.id.tutorialView) as TutorialView, this as TutorialAppScreen)
                TutorialPresenter.instance.appScreen = this
            }
        }, 200)

    }




    /**
     * A save row appears only while its point's name is a non-null empty string. addNewPoint gives
     * a saved point a name from its address, so after saving, the row is hidden on the next call.
     * The start row also needs text in the start field, while the end row has no such check.
     */
    fun updateButtonsVisibility() {
        val currentLocationText = getString(R.string.current_location)
        requireView().findViewById<LinearLayout>(R.id.startAddToSavedLocations).visibility = if(JourneyModel.startPoint != null && JourneyModel.startPoint?.name != null && JourneyModel.startPoint?.name!!.length == 0 && requireView().findViewById<EditText>(R.id.start_location).text.length > 0) View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(R.id.finishAddToSavedLocations).visibility = if(JourneyModel.endPoint != null && JourneyModel.endPoint?.name != null && JourneyModel.endPoint?.name!!.length == 0) View.VISIBLE else View.GONE

    }

    open fun addNewPoint(place: Place) {
        val addReq = CreatePlaceRequest()

        // The saved name keeps at most the first three comma-separated parts of the address:
        // "A,B,C,D" gives "A, B, C", "A,B" gives "A, B", and an address with no comma is used
        // whole.
        val tmpList = place.address.split(",")
        if(tmpList.size > 2){
            place.name = tmpList[0] + ", " + tmpList[1] + ", " + tmpList[2]
        }else if (tmpList.size > 1) {
            place.name = tmpList[0] + ", " + tmpList[1]
        } else {
            place.name = place.address
        }
        // From the save rows, place is the JourneyModel point itself, so the name set above also
        // changes the model.
        addReq.name = place.name
        addReq.address = place.address
        // latLng is dereferenced with !!, so the place must have coordinates.
        addReq.latitude = place.latLng!!.latitude
        addReq.longitude = place.latLng!!.longitude
        val fragment = this

        // createPlace is called on this background thread and its result is used straight away.
        // Every outcome hides the loading overlay; only the success path swaps the rows.
        var res: CreatePlaceResponse? = apiAction.createPlace(addReq.multiValueMap())
        if(res != null){
            if(res.isSuccess){
                requireActivity().runOnUiThread {
                    fragment.requireActivity().findViewById<View>(com.mm.hollieguard.R.id.viewLoading).visibility = View.GONE
                    // The rows to swap are chosen by comparing with JourneyModel.startPoint; any
                    // other place updates the finish rows.
                    if(place == JourneyModel.startPoint) {
                        requireView().findViewById<LinearLayout>(R.id.startAddToSavedLocations).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.startAddedToSavedLocations).visibility = View.VISIBLE
                    }else{
                        requireView().findViewById<LinearLayout>(R.id.finishAddToSavedLocations).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.finishAddedToSavedLocations).visibility = View.VISIBLE
                    }
                }
            }
        }
        // A null or unsuccessful response only hides the overlay and leaves the add row visible
        // for another try.
        if(res == null || !res.isSuccess){
            requireActivity().runOnUiThread {
                fragment.requireActivity().findViewById<View>(com.mm.hollieguard.R.id.viewLoading).visibility = View.GONE
            }
        }
    }

    /**
     * The green background is applied only while no route is shown; see setGreenBackground.
     */
    fun updateStartLocationText(text: CharSequence?) {
        requireView().findViewById<EditText>(R.id.start_location).setText(text)
        requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_start).apply {
            setGreenBackground(this)
        }
    }

    /**
     * The end row turns red while empty and takes the main colour once it has text, again only
     * while no route exists.
     */
    fun updateEndLocationText(text: CharSequence?) {
        requireView().findViewById<EditText>(R.id.finish_location).setText(text)
        if (text == null || text.length == 0) {
            requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_end).apply {
                setRedBackground(this)
            }
        }else {
            requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_end).apply {

                setBtColorBackground(this)
            }
        }
    }

    /**
     * Needs both JourneyModel points with coordinates, since both are dereferenced with !!.
     */
    open fun getRoutPointsFromGoogle(){
        // The directions request runs on a background thread. Only the view updates are posted to
        // the UI thread.
        val directionsGson = getDirectionsFromGoogle.getDirections(JourneyModel.startPoint!!.latLngToString(), JourneyModel.endPoint!!.latLngToString())
        requireActivity().runOnUiThread(Runnable {

            // A null or empty result leaves the screen unchanged, so
            // Session.googleDirectionsCoords stays empty and the next press of set-locations asks
            // again.
            if(directionsGson != null && !directionsGson.routSteps.isNullOrEmpty()){
                // The steps are copied into a new list, so clearing Session.googleDirectionsCoords
                // on Back leaves the response's own list alone.
                Session.googleDirectionsCoords = ArrayList(directionsGson.routSteps)
                Session.legs = directionsGson.pairOfDistanceDuration
                animateToPoints(Session.googleDirectionsCoords, true)
                // Hiding the pin and clearing both row backgrounds switch to route mode; the
                // camera listener also ignores moves while the route list is non-empty.
                requireView().findViewById<ImageView>(R.id.center_pin).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_start).apply {
                    background = null
                }
                requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_end).apply {
                    background = null
                }
                // An empty start field is labelled with the current-location text.
                if(requireView().findViewById<EditText>(R.id.start_location).text.length == 0){
                    requireView().findViewById<EditText>(R.id.start_location).setText(getString(R.string.current_location))
                }
                requireView().findViewById<EditText>(R.id.start_location).setTextColor(resources.getColor(R.color.bt_maincolor))
                requireView().findViewById<EditText>(R.id.finish_location).setTextColor(resources.getColor(R.color.bt_maincolor))
                // The button now reads Next; its next press finds a route and opens the notes
                // fragment.
                requireView().findViewById<Button>(R.id.buttonSetLocations).text =  getString(R.string.next)
            }
        })
    }


    /**
     * Needs a non-empty list, since first() and last() throw otherwise. Markers go on the first
     * point (start) and the last point (finish), and the camera fits only those two, so middle
     * points do not widen the bounds.
     */
    fun animateToPoints(points: ArrayList<LatLng>, drawPath: Boolean) {
        val builder = LatLngBounds.Builder()
        builder.include(points.last())
        builder.include(points.first())
        val bounds = builder.build()

        val finishPin = resources.getDrawable(R.drawable.ic_journey_finish_pin)
        if (mMap != null) {
            mMap.addMarker(MarkerOptions().icon(Utils.convertToBitmap(finishPin)).position(points.last()))
        }

        val startPin = resources.getDrawable(R.drawable.ic_journey_start_pin)
        if (mMap != null) {
            mMap.addMarker(MarkerOptions().icon(Utils.convertToBitmap(startPin)).position(points.first()))
        }

        // Padding is 10% of screen width; on a 1080 px wide screen the bounds get 108 px on each
        // side.
        val display = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(display)
        val width = (0.1 * display.widthPixels).toInt()

        if(mMap != null){
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width))
        }

        // The polyline joins every point in order, 4 dp wide with rounded ends.
        if (drawPath) {
            val polylineOptions = PolylineOptions()
            polylineOptions.width(dpToPx(4)).color(resources.getColor(R.color.bt_maincolor)).endCap(RoundCap()).startCap(RoundCap())
            for (point in points) {
                polylineOptions.add(point)
            }

            if(mMap != null) {
                mMap.addPolyline(polylineOptions)
            }
        }

    }

    /**
     * Uses the system display density; at density 2.75, 4 dp gives 11 px.
     */
    fun dpToPx(dp: Int): Float = dp * Resources.getSystem().displayMetrics.density


    /**
     * Called from setUpMap once the map exists.
     */
    private fun initMapView(){
        if(mMap != null) {
            mMap.uiSettings.isMyLocationButtonEnabled = false
        }
        if(mMap != null) {
            // The camera starts on the argument end point when one was given, otherwise on the
            // current location, at zoom 16.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    arguments?.let {
                        it.getParcelable<LatLng>("EXTRA_END_POINT")
                    } ?: Session.myCurrentLocation.latLng,16.0f))
        }
        skipMapCamera = true
        if(mMap != null) {
            // Outside a started journey and while no route is shown, each camera change after the
            // first reverse-geocodes the map spot under the centre pin into the active point.
            mMap.setOnCameraChangeListener(GoogleMap.OnCameraChangeListener { cameraPosition ->

                if(!Session.isJourneyStart) {
                    // Ignore camera moves once a route is shown
                    if (Session.googleDirectionsCoords.size > 0) {
                        return@OnCameraChangeListener
                    }
                    if (!skipMapCamera) {
                        // The target is the centre of the visible rectangle of the pin's parent,
                        // converted into a map position by the projection.
                        val imeRect = Rect()
                        (requireView().findViewById<ImageView>(R.id.center_pin).parent as View).getLocalVisibleRect(imeRect)
                        val target = mMap.projection.fromScreenLocation(Point(imeRect.centerX(), imeRect.centerY()))
                        // The active point's progress bar blocks the set-locations button until
                        // getAddressByCoord hides it.
                        if (isStartPoint) {
                            requireView().findViewById<ProgressBar>(R.id.start_progressBar).visibility = View.VISIBLE
                        } else {
                            requireView().findViewById<ProgressBar>(R.id.finish_progressBar).visibility = View.VISIBLE
                        }
                        this.getAddressByCoord(target)
                    }
                    skipMapCamera = false
                }
            })
        }

        updatePinImage()
    }

    /**
     * Errors from initMapView are logged and caught here, so they do not propagate out of
     * setUpMap.
     */
    override fun setUpMap(googleMap: GoogleMap) {
        super.setUpMap(googleMap)
        try {
            initMapView()
        } catch (e: Exception) {
            Log.d(JourneyFragment.TAG, "setUpMap: e " + e.message)
        }

    }

    /**
     * Shows the start or finish pin icon to match the active point.
     */
    fun updatePinImage(){

        val pin = requireView().findViewById<ImageView>(R.id.center_pin)
        pin.setImageResource(if(isStartPoint) R.drawable.ic_journey_start_pin else R.drawable.ic_journey_finish_pin)
        val parent = pin.parent as ViewGroup
        // Removing and re-adding the pin makes it the last child of its parent, so it draws over
        // its siblings; addView reuses the pin's existing layout params.
        parent.removeView(pin)
        parent.addView(pin)
    }

    open fun getPlaces(text: String) {
        // The search is biased toward the current location, sent as "lat,lng", for example
        // "51.5,-0.12".
        val current = Session.myCurrentLocation.latLng.latitude.toString() + "," + Session.myCurrentLocation.latLng.longitude
        // The request runs on the calling thread. If getPlacesByTextFromGoogle is still null, the
        // list gets the single fallback entry.
        updateListFromGooglePlaces(getPlacesByTextFromGoogle?.getAdresses(text, current))
    }

    open fun updateListFromGooglePlaces(adressesGson: AdressesGson?) {
        places = convertToArrayOfAddresses(adressesGson)
        // notifyDataSetChanged redraws every row because the whole list is replaced.
        adapter?.notifyDataSetChanged()
    }

    /**
     * Each result becomes a Place with id -1. A null response or null results give one entry for
     * the current location, using its cached address or an empty one, while a non-null but empty
     * results list gives no rows.
     */
    private fun convertToArrayOfAddresses(addressesGson: AdressesGson?): ArrayList<Place> {
        val tmpList = ArrayList<Place>()
        if(addressesGson?.results != null) {
            for (i in 0 until (addressesGson.results.size)) {
                val place = Place()
                place.id = -1
                place.name = addressesGson.results.get(i).name
                place.address = addressesGson.results.get(i).current_address
                place.latLng = addressesGson.results.get(i).geometry.location.getlatLng()
                tmpList.add(place)
            }
        }else{
            val place = Place()
            place.id = -1
            place.name = ""
            if (Session.myCurrentLocation != null && Session.myCurrentLocation.address != null) {
                place.address = Session.myCurrentLocation.address
            } else {
                place.address = ""
            }
            place.latLng = Session.myCurrentLocation.latLng
            tmpList.add(place)
        }
        return tmpList
    }

    /**
     * During a started journey, each location update goes to the no-argument animateToPoints and
     * drawOnMap; otherwise danger zones are redrawn.
     */
    override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)
        if(Session.isJourneyStart){
            animateToPoints()
            drawOnMap()
        }else {
            drawDangerZones()
        }
    }

    /**
     * Asks the geocoder for one result and joins all its address lines with the system line
     * separator, so two lines become "line1\nline2". Returns an empty string when nothing is
     * found, and an IOException passes to the caller.
     */
    @Throws(IOException::class)
    fun getAddress(latLng: LatLng): String {
        val geocoder = this.geocoder!!
        val addresses: List<Address>?
        val address: Address?
        var addressText = ""
        addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1)
        if (null != addresses && !addresses.isEmpty()) {
            address = addresses[0]
            val addressFragments = ArrayList<String>()
            for (i in 0 until address!!.maxAddressLineIndex + 1) {
                addressFragments.add(address!!.getAddressLine(i))
            }
            addressText = TextUtils.join(System.getProperty("line.separator"), addressFragments)
        }
        return addressText!!
    }

    /**
     * Replaces JourneyModel.startPoint or endPoint with a new Place built from the coordinates and
     * the looked-up address. The old name carries over only while skipUpdateTextView is set.
     */
    open fun getAddressByCoord(latLng: LatLng) {
        // A failed lookup still moves the point, with an empty address.
        val addr = try {
            getAddress(latLng)
        } catch (e: IOException) {
            Log.d("JourneyFirstFragment", "getAddressByCoord: e = "+e.message)
            ""
        }
        val place = Place()
        place.address = addr
        place.latLng = latLng
        if(isStartPoint){
            if(skipUpdateTextView) {
                place.name = JourneyModel.startPoint?.name
            }
            JourneyModel.startPoint = place
        }else{
            if(skipUpdateTextView) {
                place.name = JourneyModel.endPoint?.name
            }
            JourneyModel.endPoint = place
        }


        // The text update is skipped once the fragment is detached. A blank address leaves both
        // the text and skipUpdateTextView unchanged, so the flag carries over to the next lookup.
        if(isAdded && activity != null){
            val fragment = this
            requireActivity().runOnUiThread {
                if (!place.address.isBlank()) {
                    fragment.skipTextWatcher = true
                    if(!fragment.skipUpdateTextView) {
                        if (isStartPoint) {
                            updateStartLocationText(place.address)
                        } else {
                            updateEndLocationText(place.address)
                        }
                    }
                    fragment.skipUpdateTextView = false
                }
            }
        }
        // Runs after every lookup, failed or not, so the progress bar never stays visible.
        requireActivity().runOnUiThread {
            // isStartPoint is read when this block runs, and that decides which bar is hidden.
            if(isStartPoint) {
                requireView().findViewById<ProgressBar>(R.id.start_progressBar)?.visibility = View.GONE
            }else{
                requireView().findViewById<ProgressBar>(R.id.finish_progressBar)?.visibility = View.GONE
            }
        }
    }

    /**
     * Re-shows the active point after returning from point setup. A point named "Home" shows
     * "Home", and a point with a null or empty name shows addressWithBusinessName.
     */
    override fun reload() {
        if(isStartPoint){
            JourneyModel.startPoint?.let{
                if(it.latLng != null) {
                    // A named point sets skipUpdateTextView, so a lookup that follows this camera
                    // move keeps the name and leaves the row text as set here.
                    skipUpdateTextView = (JourneyModel.startPoint?.name !=null)
                    mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(it.latLng, 16.0f))
                    updateStartLocationText(
                            if (JourneyModel.startPoint?.name != null){
                                if (JourneyModel.startPoint?.name!!.length == 0) JourneyModel.startPoint?.addressWithBusinessName else JourneyModel.startPoint?.name
                            }else JourneyModel.startPoint?.addressWithBusinessName)
                }
            }
        }else{
            JourneyModel.endPoint?.let{
                if(it.latLng != null) {
                    skipUpdateTextView = (JourneyModel.endPoint?.name !=null)
                    mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(it.latLng, 16.0f))
                    updateEndLocationText(
                            if (JourneyModel.endPoint?.name != null){
                                if (JourneyModel.endPoint?.name!!.length == 0) JourneyModel.endPoint?.addressWithBusinessName else JourneyModel.endPoint?.name
                            } else JourneyModel.endPoint?.addressWithBusinessName)
                }
            }
        }
        // Runs for both points, not only the active one.
        updateButtonsVisibility()
    }

    /**
     * Hardware back follows the same path as the on-screen back button.
     */
    override fun onBackPressed() {
        requireView().findViewById<Button>(R.id.buttonBack).callOnClick()
    }

    /**
     * All three background helpers do nothing while a route is shown, leaving the null backgrounds
     * set in getRoutPointsFromGoogle.
     */
    fun setRedBackground(view: View) {
        if (Session.googleDirectionsCoords.size == 0) {
            view.background = getResources().getDrawable(R.drawable.main_registration_bt_red_background)
        }
    }

    fun setGreenBackground(view: View) {
        if (Session.googleDirectionsCoords.size == 0) {
            view.background = getResources().getDrawable(R.drawable.main_registration_green_background)
        }
    }

    fun setBtColorBackground(view: View) {
        if (Session.googleDirectionsCoords.size == 0) {
            view.background = getResources().getDrawable(R.drawable.main_registration_bt_color_background)
        }
    }

    /**
     * Lists search results from places; tapping a row makes that result the active point.
     */
    inner class ResultsAdapter : RecyclerView.Adapter<ResultsAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.journey_3_search_result_item_view, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val place = places?.get(position)
            if(place != null) {
                // A result with a blank address shows its coordinates to four decimals. The
                // pattern forces no integer digit, so 51.5 gives "51.5000" and 0.12 gives ".1200".
                if (!place.address.isBlank()) {
                    holder.address.text = place.address
                } else {
                    val df = DecimalFormat("###.0000")
                    holder.address.text = df.format(place.latLng.latitude) + ", " + df.format(place.latLng.longitude)
                }
                holder.rootLinearLayout.setOnClickListener {
                    // Only coordinates and address are copied into a fresh Place, so the result's
                    // name does not reach the journey point; the map view is then shown again.
                    val currentPlace = Place()
                    currentPlace.latLng = place.latLng
                    currentPlace.address = place.address
                    if (isStartPoint) {
                        JourneyModel.startPoint = currentPlace
                        updateStartLocationText(currentPlace.address)
                        requireView().findViewById<ConstraintLayout>(R.id.map_root).visibility = View.VISIBLE
                    } else {
                        JourneyModel.endPoint = currentPlace
                        updateEndLocationText(currentPlace.address)
                        requireView().findViewById<ConstraintLayout>(R.id.map_root).visibility = View.VISIBLE
                    }
                }
            }
        }

        /**
         * Reports zero rows until a search has filled places.
         */
        override fun getItemCount(): Int {
            return places?.size ?: 0
        }

        /**
         * Finds the row's views once per holder, so binding only sets the text and the listener.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val address: TextView
            val rootLinearLayout: View
            init {
                address = itemView.findViewById<TextView>(com.mm.hollieguard.R.id.textViewAddress)
                rootLinearLayout = itemView.findViewById<View>(com.mm.hollieguard.R.id.rootLinearLayout)
            }
        }
    }

    override fun showNextPage() {

    }
}
