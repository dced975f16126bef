/*
 * Lets the user pick the start or the finish point of a journey, depending on the "isStartPoint"
 * argument. Choices come from places saved on the server, text search results from the Google
 * places client, and the local SearchPlacesHistory. Typing in the location field calls getPlaces,
 * and its results replace the history in the search list. Picking any row copies it into
 * JourneyModel.startPoint or endPoint and pops the back stack. Every programmatic change to the
 * field must first set the one-shot skipTextWatcher flag, or it will start a search of its own.
 */
package com.mm.neopanicguard.neopg.registrationv2.journeybt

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
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.api.GetPlacecesByTextFromGoogle_
import com.mm.neopanicguard.neopg.api.ServerApiAction
import com.mm.neopanicguard.neopg.api.ServerApiAction_
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.objects.AdressesGson
import com.mm.neopanicguard.neopg.objects.Place
import com.mm.neopanicguard.neopg.objects.PlaceFromXml
import com.mm.neopanicguard.neopg.registrationv2.journey.JourneyModel
import com.mm.neopanicguard.neopg.registrationv2.journey.JourneySavedPointsFragment
import com.mm.neopanicguard.neopg.registrationv2.views.HeightConstrainedRecyclerView
import com.mm.neopanicguard.neopg.util.RootUrlUtils
import com.mm.neopanicguard.neopg.util.Utils
import com.dalbedor.reportingtool.Common

import org.androidannotations.annotations.Background
import org.androidannotations.annotations.EFragment

import java.io.IOException
import java.text.DecimalFormat
import java.util.ArrayList

@EFragment
open class JourneySetupPoint2Fragment : Fragment(), Reloadable {

    /**
     * One-shot flag: the next afterTextChanged clears it and skips the search, so it must be set
     * immediately before each setText done by code.
     */
    var skipTextWatcher = false
    var skipMapCamera = true
    /**
     * Places saved on the server; null until getSavedPoints succeeds, which the saved list shows
     * as zero rows.
     */
    var places: Array<PlaceFromXml>? = null
    /**
     * While null, the search list shows SearchPlacesHistory instead; after any search returns it
     * holds that result, which may be empty.
     */
    var searchPlaces: ArrayList<Place>? = null
    var geocoder: Geocoder? = null
    var isStartPoint = false
    /**
     * Coordinates of the current choice: the session location at first, then replaced by an
     * existing model point, by reload or by getAddressByCoord.
     */
    lateinit var latLng: LatLng
    var adapter: ResultsAdapter? = null

    var getPlacesByTextFromGoogle:GetPlacecesByTextFromGoogle_?=null

    /**
     * Built on first access, using the fragment context at that moment for both the client and its
     * root URL.
     */
    private val apiAction: ServerApiAction by lazy {
        val action = ServerApiAction_(context)
        action.setRootUrl(RootUrlUtils(context).rootUrl)
        action
    }

    var searchAdapter: SearchResultsAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_journey_bt_setup_point_2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument reads as false, so the fragment then edits the finish point.
        isStartPoint = arguments?.getBoolean("isStartPoint") == true
        latLng = Session.myCurrentLocation.latLng
        if (isStartPoint) {
            this.requireView().findViewById<TextView>(R.id.text_view_start).text =
                getString(R.string.start_lowercased)
            // A point already chosen earlier pre-fills the field and the coordinates.
            JourneyModel.startPoint?.let {
                updateLocationText(it.address)
                latLng = it.latLng
            }
        } else {
            this.requireView().findViewById<TextView>(R.id.text_view_start).text =
                getString(R.string.finish)
            JourneyModel.endPoint?.let {
                updateLocationText(it.address)
                latLng = it.latLng
            }
        }
        geocoder = Geocoder(requireContext())

        getPlacesByTextFromGoogle = GetPlacecesByTextFromGoogle_(requireContext())
        // Installs an error handler that does nothing with the errors it receives.
        getPlacesByTextFromGoogle?.setRestErrorHandler(){}

        adapter = ResultsAdapter()
        // Saved list and search list each get their own layout manager and adapter; both adapters
        // read fragment fields directly rather than holding copies.
        this.requireView().findViewById<RecyclerView>(R.id.saved_locations_list)
            .layoutManager = LinearLayoutManager(requireContext())
        this.requireView().findViewById<RecyclerView>(R.id.saved_locations_list)
            .setAdapter(adapter)
        searchAdapter =
            SearchResultsAdapter()
        this.requireView().findViewById<HeightConstrainedRecyclerView>(R.id.search_locations_list)
            .layoutManager = LinearLayoutManager(requireContext())
        this.requireView().findViewById<HeightConstrainedRecyclerView>(R.id.search_locations_list)
            .setAdapter(this.searchAdapter)
        this.requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            requireActivity(
            ).getSupportFragmentManager().popBackStack()
        }
        // Every user edit of the field triggers a new search with the full current text.
        this.requireView().findViewById<EditText>(R.id.start_location)
            .addTextChangedListener(object :
                TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (skipTextWatcher) {
                        skipTextWatcher = false
                        return
                    } else {
                        getPlaces(s.toString())
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?, start: Int,
                    before: Int, count: Int
                ) {

                }
            })
        this.requireView().findViewById<EditText>(R.id.start_location)
            .setOnFocusChangeListener { v: View?, hasFocus: Boolean ->
                if (hasFocus) {
                    // On focus the search list is shown only if it has rows; with searchPlaces
                    // still null that count is the history size.
                    requireView().findViewById<HeightConstrainedRecyclerView>(R.id.search_locations_list).visibility = if (searchAdapter!!.itemCount > 0) View.VISIBLE else View.INVISIBLE
                    searchAdapter?.notifyDataSetChanged()
                } else {
                    // Losing focus hides the results but keeps searchPlaces, so refocusing shows
                    // the same rows again.
                    requireView().findViewById<HeightConstrainedRecyclerView>(R.id.search_locations_list).visibility = View.INVISIBLE
                }
            }
        this.requireView().findViewById<Button>(R.id.saved_points_button).setOnClickListener {
            Utils.hideKeyboard(this.view)
            // The saved points screen is added on top of this one and put on the back stack, so
            // going back returns here with this view intact.
            requireActivity().supportFragmentManager.beginTransaction()
                .add(
                    R.id.content_frame, JourneySavedPointsFragment.newInstance(
                        isStartPoint
                    ), "JourneySavedPointsFragment"
                )
                .addToBackStack("JourneySavedPointsFragment")
                .commitAllowingStateLoss()
        }
        // The flag is set first so that clearing the field here does not start a search.
        skipTextWatcher = true
        updateLocationText("")
        getSavedPoints()
    }

    @Background
    open fun getSavedPoints(){
        // Runs synchronously on the background thread; an IOException becomes null, and a null
        // body or a failed response leaves places as it was.
        val postCall = Common.retrofitPGService.allPlaces
        val json = try { postCall.execute() .body() } catch (e: IOException) { null }

        if (json != null && json.isSuccess) {
            val newPlaces = json.places
            activity?.runOnUiThread {
                // The field is assigned on the UI thread, the same thread on which the adapter
                // reads it.
                places = newPlaces
                view?.findViewById<RecyclerView>(R.id.saved_locations_list)?.adapter?.notifyDataSetChanged()
            }
        }
    }

    open fun getPlaces(text: String) {
        // Builds "latitude,longitude" from Double.toString, e.g. 51.5 and -0.12 give "51.5,-0.12";
        // it always uses the session location, not the chosen latLng.
        val cords = "" + Session.myCurrentLocation.latLng.latitude.toString() + "," + Session.myCurrentLocation.latLng.longitude
        updateListFromGooglePlaces(getPlacesByTextFromGoogle?.getAdresses(text,cords))
    }

    open fun updateListFromGooglePlaces(adressesGson: AdressesGson?) {

        // The result may arrive after the fragment is detached, when requireView would throw.
        if(!isAdded) return
            searchPlaces = convertToArrayOfAddresses(adressesGson)
            // Visibility is decided after searchPlaces is replaced, because itemCount reads that
            // field.
            requireView().findViewById<HeightConstrainedRecyclerView>(R.id.search_locations_list).visibility = if (searchAdapter!!.itemCount > 0) View.VISIBLE else View.INVISIBLE
            searchAdapter?.notifyDataSetChanged()

    }


    /**
     * Maps each result to a Place with id -1 and no name, keeping the result name as businessName.
     * A null response or null results instead gives one row for the session location, with its
     * address or "" so the row shows coordinates. A non-null but empty results list gives an empty
     * list, which hides the search list.
     */
    private fun convertToArrayOfAddresses(addressesGson: AdressesGson?): ArrayList<Place> {
        val searchPlaces = ArrayList<Place>()
        if(addressesGson?.results!=null){
            // With zero results the range 0..-1 is empty and the loop does not run.
            for (i in 0..addressesGson.results.size-1)
            {
                val place = Place()
                place.id = -1
                place.name = null
                place.businessName = addressesGson.results[i].name
                place.address = addressesGson.results[i].current_address
                place.latLng = addressesGson.results[i].geometry.location.getlatLng()
                searchPlaces.add(place)
            }
        }
        else{
            val place = Place();
            place.id = -1
            place.name = ""
            if (Session.myCurrentLocation != null && Session.myCurrentLocation.address != null) {
                place.address = Session.myCurrentLocation.address
            } else {
                place.address = ""
            }
            place.latLng = Session.myCurrentLocation.latLng
            searchPlaces.add(place)
        }


        return searchPlaces
    }

    @Throws(IOException::class)
    fun getAddress(latLng: LatLng): String {
        val addresses = geocoder!!.getFromLocation(
            latLng.latitude, latLng.longitude, 1
        )
        if (addresses != null && !addresses.isEmpty()) {
            val address = addresses!![0]
            // Fetch the address lines using getAddressLine and join them.
            val addressFragments = ArrayList<String>()
            // maxAddressLineIndex is inclusive, so the range covers every line.
            for (i in 0..address.maxAddressLineIndex) {
                addressFragments.add(address.getAddressLine(i))
            }
            return TextUtils.join(System.getProperty("line.separator"), addressFragments)
        }
        return ""
    }

    @Background
    open fun getAddressByCoord(latLng: LatLng) {
        try {
            val address = getAddress(latLng)
            // The coordinates are taken even when the address comes back blank, so the choice can
            // change while the field text stays the same.
            this.latLng = latLng
            if (isAdded) {
                requireActivity().runOnUiThread {
                    // A blank address leaves the field untouched, and then skipTextWatcher is not
                    // set either.
                    if (!address.isBlank()) {
                        this.skipTextWatcher = true
                        updateLocationText(address)
                    }
                }
            }
        } catch (e: IOException) {
            Log.d("JourneyFirstFragment", "getAddressByCoord: e = " + e.message)
        }
        // Reached after success and after a caught IOException alike, so the progress bar is
        // always hidden.
        requireActivity().runOnUiThread {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    }


    override fun reload() {
        // Called through Reloadable; it only acts when JourneyModel.savedPoint has been set, and
        // it copies its address and coordinates in.
        val savedPoint = JourneyModel.savedPoint
        if (savedPoint != null) {
            skipTextWatcher = true
            skipMapCamera = true
            updateLocationText(savedPoint.address)
            latLng = savedPoint.latLng
        }
    }

    /**
     * Both branches write to the same start_location field; only the background styling differs.
     */
    fun updateLocationText(text: String?) {
        if (isStartPoint) {
            updateStartLocationText(text)
        } else {
            updateEndLocationText(text)
        }
    }

    fun updateStartLocationText(text: String?) {
        requireView().findViewById<EditText>(R.id.start_location).setText(text)
        setGreenBackground(requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_start))
    }

    fun updateEndLocationText(text: String?) {
        requireView().findViewById<EditText>(R.id.start_location).setText(text)
        // For the finish point, a null or empty text and a real address get different background
        // handlers.
        if (text == null || text.isEmpty()) {
            setRedBackground(requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_start))
        } else {
            setBtColorBackground(requireView().findViewById<ConstraintLayout>(R.id.constraint_layout_start))
        }
    }

    fun setBtColorBackground(view: View) {
    }

    fun setGreenBackground(view: View) {
    }

    fun setRedBackground(view: View) {
    }

    /**
     * Lists the server-saved places; a tap copies the place into a new model Place and closes this
     * screen.
     */
    inner class ResultsAdapter :
        RecyclerView.Adapter<ResultsAdapter.ViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ResultsAdapter.ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.journey_saved_point_item_view_2, parent, false)
            val viewHolder = ViewHolder(v)
            return viewHolder
        }

        override fun onBindViewHolder(
            holder: ResultsAdapter.ViewHolder,
            position: Int
        ) {
            // Rows bound while places is null are left empty.
            val object1 = places?.get(position) ?: return
            holder.name.text = object1.name
            holder.cell.setOnClickListener { view ->
                if (isStartPoint) {
                    // A fresh Place is assigned, so the model never shares the instance held in
                    // places.
                    JourneyModel.startPoint = Place()
                    JourneyModel.startPoint?.name = object1.name
                    JourneyModel.startPoint?.address = object1.address
                    JourneyModel.startPoint?.latLng = object1.latLng
                } else {
                    JourneyModel.endPoint = Place()
                    JourneyModel.endPoint?.name = object1.name
                    JourneyModel.endPoint?.address = object1.address
                    JourneyModel.endPoint?.latLng = object1.latLng
                }
                requireActivity().getSupportFragmentManager().popBackStack()
            }
        }

        override fun getItemCount(): Int {
            return if (places != null) places!!.size else 0
        }

        inner class ViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val name: TextView
            val cell: View

            init {
                name = itemView.findViewById(R.id.name_text_view)
                cell = itemView.findViewById(R.id.cell)
            }
        }
    }

    /**
     * Shows either search results or, while searchPlaces is null, the search history; the icon
     * tells the two apart.
     */
    inner class SearchResultsAdapter :
        RecyclerView.Adapter<SearchResultsAdapter.ViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.journey_4_search_result_item_view, parent,
                    false
                )
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            // The same fallback as getItemCount, so the position always indexes the list that was
            // counted.
            val place = (searchPlaces
                ?: SearchPlacesHistory.getAllEntries())[position]
            if (place.address == null || place.address.isBlank()) {
                // Without an address the row shows rounded coordinates, e.g. 51.50736 gives
                // "51.5074". Because the pattern has no required integer digit, 0.1278 shows as
                // ".1278".
                val df = DecimalFormat("###.0000")
                holder.address.text  =df.format(place.latLng.latitude)+", "+df.format(place.latLng.longitude)
            } else {
                holder.address.text = place.addressWithBusinessName
            }

            holder.icon.setImageDrawable(
                if (searchPlaces == null) requireActivity().getDrawable(
                    R.drawable.ic_search_history
                ) else requireActivity().getDrawable(R.drawable.ic_search_result)
            )
            holder.rootLinearLayout.setOnClickListener { view: View? ->
                Utils.hideKeyboard(view)

                // Only rows taken from a live search are added to the history; picking a history
                // row does not add it again.
                if (searchPlaces != null && searchPlaces!!.contains(place)) {
                    SearchPlacesHistory.addEntry(place)
                }
                if (isStartPoint) {
                    // Unlike saved places, businessName is copied as well, so the model keeps the
                    // name from the search result.
                    JourneyModel.startPoint = Place()
                    JourneyModel.startPoint?.businessName = place.businessName
                    JourneyModel.startPoint?.name = place.name
                    JourneyModel.startPoint?.address = place.address
                    JourneyModel.startPoint?.latLng = place.latLng
                } else {
                    JourneyModel.endPoint = Place()
                    JourneyModel.endPoint?.businessName = place.businessName
                    JourneyModel.endPoint?.name = place.name
                    JourneyModel.endPoint?.address = place.address
                    JourneyModel.endPoint?.latLng = place.latLng
                }

                requireActivity().supportFragmentManager.popBackStack()
            }
        }

        override fun getItemCount(): Int {
            // Both the item count and the row data fall back to the history while no search has
            // returned.
            return searchPlaces?.size
                ?: SearchPlacesHistory.getAllEntries().size
        }

        inner class ViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val address: TextView
            val rootLinearLayout: View
            val icon: ImageView

            init {
                address = itemView.findViewById(com.mm.hollieguard.R.id.textViewAddress)
                rootLinearLayout = itemView.findViewById(com.mm.hollieguard.R.id.rootLinearLayout)
                icon = itemView.findViewById(com.mm.hollieguard.R.id.imageViewIcon)
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(isStartPoint: Boolean): JourneySetupPoint2Fragment_ {
            val bundle = Bundle()
            bundle.putBoolean("isStartPoint", isStartPoint)
            val fragment = JourneySetupPoint2Fragment_()
            fragment.arguments = bundle
            return fragment
        }
    }
}
