/*
 * Runs a form that creates a new saved location or edits an existing one, sending the result to
 * the server through a lazily built API client. Typing in the address field searches for places
 * near the session's current location, and tapping a result fills the field and sets the
 * coordinates used on save. A place passed in the "place" argument prefills the form, shows a
 * remove action and makes saving send an update for that place's id instead of a create. The
 * results adapter reads the fragment's places list directly, so any change to that list must be
 * followed by notifyDataSetChanged.
 */
package com.mm.neopanicguard.neopg.registrationv2.journey

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.api.GetPlacecesByTextFromGoogle
import com.mm.neopanicguard.neopg.api.GetPlacecesByTextFromGoogle_
import com.mm.neopanicguard.neopg.api.ServerApiAction
import com.mm.neopanicguard.neopg.api.ServerApiAction_
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.objects.AdressesGson
import com.mm.neopanicguard.neopg.objects.CreatePlaceRequest
import com.mm.neopanicguard.neopg.objects.CreatePlaceResponse
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse
import com.mm.neopanicguard.neopg.objects.Place
import com.mm.neopanicguard.neopg.objects.PlaceFromXml
import com.mm.neopanicguard.neopg.objects.UpdatePlaceRequest
import com.mm.neopanicguard.neopg.util.RootUrlUtils
import com.mm.neopanicguard.neopg.util.Utils
import java.io.Serializable
import java.text.DecimalFormat
import org.springframework.util.MultiValueMap

open class JourneyNewSavedPointFragment : Fragment() {

    /**
     * Created in onViewCreated; it is an inner class, so it sees the fragment's places and latLng.
     */
    var adapter: ResultsAdapter? = null

    /**
     * Coordinates sent on save. They are set from the edited place or from a tapped result;
     * reading them before either happens throws, so the submit handler checks isInitialized first.
     */
    lateinit var latLng: LatLng

    /**
     * Created in onViewCreated. getPlaces calls it with a safe call, so a null here leads to null
     * results and the fallback entry in convertToArrayOfAddresses.
     */
    var getPlacesByTextFromGoogle: GetPlacecesByTextFromGoogle? = null

    /**
     * Rows shown by the adapter; null counts as zero rows.
     */
    var places: ArrayList<Place>? = null

    /**
     * A non-null value switches addNewPoint from create to update and supplies the id for the
     * update call.
     */
    var placeToEdit: PlaceFromXml? = null

    // Set when an address is picked from the results, so filling the field doesn't start a new search
    var skipTextWatcher = false

    /**
     * Built on first use from the fragment's context and the root URL, so the first access must
     * happen while the fragment is attached.
     */
    private val apiAction: ServerApiAction by lazy {
        val serverApiAction = ServerApiAction_(context)
        serverApiAction.setRootUrl(RootUrlUtils(context).rootUrl)
        serverApiAction
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_journey_new_saved_point, container, false)
    }

    /**
     * Swaps in the red background, keeps the previous drawable and restores it 1000 ms later
     * through a Handler on the calling thread's looper.
     */
    fun playRed(view: View) {
        val backgroundCopy: Drawable? = view.background
        view.background = resources.getDrawable(R.drawable.main_registration_red_background)
        Handler().postDelayed({
            view.background = backgroundCopy
        }, 1000)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Leaves without saving by popping this fragment off the back stack.
        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            requireActivity().supportFragmentManager.popBackStack()
        }

        requireView().findViewById<Button>(R.id.buttonAddNewLocation).setOnClickListener {

            // Checks run in order: name, then address text, then coordinates. The first failure
            // flashes its field and stops the save.
            if (requireView().findViewById<EditText>(R.id.name_edit_text).text.toString().length == 0) {
                playRed(requireView().findViewById<EditText>(R.id.name_edit_text))
                return@setOnClickListener
            }

            if (requireView().findViewById<EditText>(R.id.address_edit_text).text.toString().length == 0) {
                playRed(requireView().findViewById<EditText>(R.id.address_edit_text))
                return@setOnClickListener
            }

            // Address text that was typed by hand, with no result tapped and no place being
            // edited, leaves latLng unset, so the address field is flashed.
            if (!::latLng.isInitialized) {
                playRed(requireView().findViewById<EditText>(R.id.address_edit_text))
                return@setOnClickListener
            }

            // The loading overlay is hidden again by addNewPoint once the server reports success.
            requireActivity().findViewById<View>(com.mm.hollieguard.R.id.viewLoading).visibility = View.VISIBLE
            addNewPoint()
        }

        getPlacesByTextFromGoogle = GetPlacecesByTextFromGoogle_(requireContext())
        adapter = ResultsAdapter()

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())

        // The "place" key matches the one written by newInstance; when there are no arguments the
        // form opens in create mode.
        val args = arguments
        if (args != null) {
            val serializable: Serializable? = args.getSerializable("place")
            if (serializable != null) {
                // Any other Serializable stored under this key would throw a ClassCastException
                // here.
                placeToEdit = serializable as PlaceFromXml
                val placeFromXml = placeToEdit
                if (placeFromXml != null) {
                    requireView().findViewById<TextView>(R.id.textViewTitle).text = getString(R.string.edit_saved_location)
                    requireView().findViewById<EditText>(R.id.name_edit_text).setText(placeFromXml.name)
                    requireView().findViewById<EditText>(R.id.address_edit_text).setText(placeFromXml.address)
                    // Copying the stored coordinates lets an edit that leaves the address
                    // unchanged pass the coordinate check.
                    latLng = placeFromXml.latLng
                    requireView().findViewById<TextView>(R.id.remove_point_text_view).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.remove_point_text_view).setOnClickListener {
                        deleteSavedPoint(placeFromXml.id)
                    }
                }
            }
        }

        // The watcher is attached after the prefill above, so filling in an edited place does not
        // start a search.
        requireView().findViewById<EditText>(R.id.address_edit_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // The flag set by a result tap is used up by one change: that setText is ignored, and
            // later typing searches again.
            override fun afterTextChanged(s: Editable?) {
                if (skipTextWatcher) {
                    skipTextWatcher = false
                    return
                }

                getPlaces(s.toString())
            }
        })
    }

    /**
     * Builds a create request, or an update request when placeToEdit is set, from both text fields
     * and latLng. On a successful response it hides the overlay and pops the fragment on the UI
     * thread. On a null or unsuccessful response nothing happens, and the overlay stays visible.
     */
    open fun addNewPoint() {

        if (placeToEdit == null) {
            val createPlaceRequest = CreatePlaceRequest()
            createPlaceRequest.name = requireView().findViewById<EditText>(R.id.name_edit_text).text.toString()
            createPlaceRequest.address = requireView().findViewById<EditText>(R.id.address_edit_text).text.toString()
            createPlaceRequest.latitude = latLng.latitude
            createPlaceRequest.longitude = latLng.longitude

            val createPlaceResponse: CreatePlaceResponse? = apiAction.createPlace(createPlaceRequest.multiValueMap())
            if (createPlaceResponse != null && createPlaceResponse.isSuccess()) {
                requireActivity().runOnUiThread {
                    requireActivity().findViewById<View>(com.mm.hollieguard.R.id.viewLoading).visibility = View.GONE
                    requireActivity().supportFragmentManager.popBackStack()
                }
            }

        } else {
            val updatePlaceRequest = UpdatePlaceRequest()
            updatePlaceRequest.name = requireView().findViewById<EditText>(R.id.name_edit_text).text.toString()
            updatePlaceRequest.address = requireView().findViewById<EditText>(R.id.address_edit_text).text.toString()
            updatePlaceRequest.latitude = latLng.latitude
            updatePlaceRequest.longitude = latLng.longitude

            val map: MultiValueMap<*, *> = updatePlaceRequest.multiValueMap()
            // The non-null assertion holds because this branch runs only when placeToEdit was
            // non-null.
            val updatePlaceResponse: DefaultJsonResponse? = apiAction.updatePlace(map, placeToEdit!!.id)
            if (updatePlaceResponse != null && updatePlaceResponse.isSuccess()) {
                requireActivity().runOnUiThread {
                    requireActivity().findViewById<View>(com.mm.hollieguard.R.id.viewLoading).visibility = View.GONE
                    requireActivity().supportFragmentManager.popBackStack()
                }
            }
        }

    }

    /**
     * Shows the overlay, calls deletePlace with the place's id, then hides the overlay and pops
     * the fragment. The call's result is not checked.
     */
    open fun deleteSavedPoint(id: String) {

        requireActivity().runOnUiThread {
            requireActivity().findViewById<View>(com.mm.hollieguard.R.id.viewLoading).visibility = View.VISIBLE
        }

        apiAction.deletePlace(id)

        requireActivity().runOnUiThread {
            requireActivity().findViewById<View>(com.mm.hollieguard.R.id.viewLoading).visibility = View.INVISIBLE
            requireActivity().supportFragmentManager.popBackStack()
        }
    }

    /**
     * Sends the current location as "latitude,longitude". For example, 51.5 and -0.12 give
     * "51.5,-0.12".
     */
    open fun getPlaces(text: String) {
        val location = "" + Session.myCurrentLocation.latLng.latitude + "," + Session.myCurrentLocation.latLng.longitude
        updateListFromGooglePlaces(getPlacesByTextFromGoogle?.getAdresses(text, location))
    }

    /**
     * Replaces the list rather than changing it in place, then redraws every row.
     */
    open fun updateListFromGooglePlaces(adressesGson: AdressesGson?) {
        places = convertToArrayOfAddresses(adressesGson)
        adapter?.notifyDataSetChanged()
    }

    /**
     * A null response, or one with null results, gives a single fallback row with the current
     * location's address (or "") and coordinates. Otherwise each result becomes one row with id
     * -1. An empty results array gives an empty list.
     */
    private fun convertToArrayOfAddresses(gson: AdressesGson?): ArrayList<Place> {
        val list = ArrayList<Place>()

        if (gson == null || gson.results == null) {
            val place = Place()
            place.id = -1
            place.name = ""

            if (Session.myCurrentLocation == null || Session.myCurrentLocation.address == null)
                place.address = ""
            else
                place.address = Session.myCurrentLocation.address

            place.latLng = Session.myCurrentLocation.latLng
            list.add(place)
        } else {

            for (i in 0 until gson.results.size) {
                val place = Place()
                place.id = -1
                place.name = gson.results[i].name
                place.address = gson.results[i].current_address
                place.latLng = gson.results[i].geometry.location.getlatLng()
                list.add(place)
            }
        }

        return list
    }

    inner class ResultsAdapter : RecyclerView.Adapter<ResultsAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.journey_3_search_result_item_view, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // When places is null, the row is left unbound.
            val currentPlaces = places ?: return

            val place = currentPlaces[position]

            if (place != null) {
                // A blank address falls back to the coordinates with four decimals. With the "###"
                // integer part, 51.5 and -0.12 show as "51.5000, -.1200".
                if (place.address != null && !place.address.isBlank()) {
                    holder.address.text = place.address
                } else {
                    val format = DecimalFormat("###.0000")
                    holder.address.text =
                        format.format(place.latLng.latitude) + ", " +
                                format.format(place.latLng.longitude)
                }

                // A tap stores the coordinates, suppresses the next search, fills the address
                // field, empties the list and hides the keyboard.
                holder.rootLinearLayout.setOnClickListener { view ->
                    latLng = place.latLng
                    skipTextWatcher = true
                    requireView().findViewById<EditText>(R.id.address_edit_text).setText(place.address)

                    // Clearing the shared list makes getItemCount return 0, which removes every
                    // row once the adapter is notified.
                    places?.clear()
                    adapter?.notifyDataSetChanged()

                    Utils.hideKeyboard(view)
                }
            }
        }

        override fun getItemCount(): Int {
            return places?.size ?: 0
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * Both views are looked up once per holder, so binding does not search the layout
             * again.
             */
            val address: TextView = itemView.findViewById(com.mm.hollieguard.R.id.textViewAddress)
            val rootLinearLayout: View = itemView.findViewById(com.mm.hollieguard.R.id.rootLinearLayout)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(place: PlaceFromXml? = null): JourneyNewSavedPointFragment {
            val fragment = JourneyNewSavedPointFragment_()
            if (place != null) {
                val bundle = Bundle()
                bundle.putSerializable("place", place)
                fragment.arguments = bundle
            }
            return fragment
        }
    }
}
