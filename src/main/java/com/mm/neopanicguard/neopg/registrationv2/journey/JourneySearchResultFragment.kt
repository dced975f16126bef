/*
 * Shows the places found for a search text and lets the user pick one as the journey's start or
 * end point, or star it to save it on the server or remove it again. When the view is created, the
 * fragment reads the search text and the start/end flag from its arguments. It then looks up
 * matches near the session's current location, converts them into Place objects in places and
 * refreshes the adapter. ResultsAdapter draws each row from places and savedPlaces. Tapping a row
 * stores that point in JourneyModel and finishes the activity.
 */
package com.mm.neopanicguard.neopg.registrationv2.journey

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.api.GetPlacecesByTextFromGoogle
import com.mm.neopanicguard.neopg.api.GetPlacecesByTextFromGoogle_
import com.mm.neopanicguard.neopg.api.ServerApiAction
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.objects.AdressesGson
import com.mm.neopanicguard.neopg.objects.CreatePlaceRequest
import com.mm.neopanicguard.neopg.objects.CreatePlaceResponse
import com.mm.neopanicguard.neopg.objects.Place
import java.text.DecimalFormat
import androidx.fragment.app.Fragment

/**
 * Argument keys written by newInstance and read back in onViewCreated; IS_START_KEY has the same
 * value as the key used by JourneySetPointTypeFragment.
 */
private const val SEARCH_TEXT_KEY = "search_text_key"
private const val IS_START_KEY = "is_start_key"

open class JourneySearchResultFragment : Fragment() {
    /**
     * Rows shown by ResultsAdapter; while this is null the adapter reports zero items.
     */
    open var places: ArrayList<Place>? = null

    open var adapter: ResultsAdapter? = null
    open var getPlacesByTextFromGoogle: GetPlacecesByTextFromGoogle? = null

    /**
     * Maps a row position to the id that createPlace returned for it; a key being present makes
     * the star draw filled and makes the next tap delete instead of save.
     */
    open var savedPlaces: HashMap<Int, Int> = HashMap()

    open var searchText: String? = null
    /**
     * True sends the chosen row to JourneyModel.startPoint, false to endPoint.
     */
    open var isStartPoint: Boolean = false

    protected open var apiAction: ServerApiAction? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_journey_search_results, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both helpers must be set before getPlaces runs below; they are used through safe calls,
        // so a null lookup helper yields only the fallback row and a null apiAction skips the save
        // request.
        apiAction = RegistrationManager_.getInstance_(requireContext()).apiAction

        getPlacesByTextFromGoogle = GetPlacecesByTextFromGoogle_(requireContext())

        adapter = ResultsAdapter()

        // The list gets its layout manager and adapter before the lookup, so the refresh in
        // updateListFromGooglePlaces has an attached list to redraw.
        getView()!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(requireContext())
        getView()!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Without arguments no lookup runs and the list stays empty; missing keys default to an
        // empty search and an end point.
        if (arguments != null) {
            searchText = arguments!!.getString(SEARCH_TEXT_KEY, "")
            isStartPoint = arguments!!.getBoolean(IS_START_KEY, false)
            getPlaces(searchText)
        }

    }

    /**
     * Builds the location bias as "lat,lng" from the session location, e.g. 51.5 and -0.12 give
     * "51.5,-0.12", and applies the lookup result directly on the calling thread.
     */
    open fun getPlaces(text: String?) {
        val loc =
            Session.myCurrentLocation.latLng.latitude.toString() + "," + Session.myCurrentLocation
                .latLng.longitude.toString()
        updateListFromGooglePlaces(getPlacesByTextFromGoogle?.getAdresses(text, loc))
    }

    /**
     * Replaces the whole list, so each call discards earlier results.
     */
    open fun updateListFromGooglePlaces(adressesGson: AdressesGson?) {
        places = convertToArrayOfAddresses(adressesGson)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Each result becomes a Place with id -1. When the response or its results are null, one
     * fallback row is built from the session location with an empty name, so that row shows only
     * an address or coordinates. A non-null but empty results list yields an empty list.
     */
    private fun convertToArrayOfAddresses(addressesGson: AdressesGson?): ArrayList<Place> {
        val result = ArrayList<Place>()
        if (addressesGson != null && addressesGson.results != null) {
            for (i in 0..addressesGson.results.size - 1) {
                val place = Place()
                place.id = -1
                place.name = addressesGson.results[i].name
                place.address = addressesGson.results[i].current_address
                place.latLng = addressesGson.results[i].geometry.location.getlatLng()
                result.add(place)
            }
        } else {
            val place = Place()
            place.id = -1
            place.name = ""
            if (Session.myCurrentLocation == null || Session.myCurrentLocation.address == null) {
                place.address = ""
            } else {
                place.address = Session.myCurrentLocation.address
            }
            place.latLng = Session.myCurrentLocation.latLng
            result.add(place)
        }
        // The search text is recorded only when at least one row exists, which, because of the
        // fallback row, includes lookups that found nothing.
        if (result.size > 0 && searchText != null) {
            SearchHistory.addEntry(searchText!!)
        }

        return result
    }

    /**
     * Shows the loading overlay, sends a create request with the given name and the place's
     * address and coordinates, and on success stores the returned id under position. The view
     * changes are posted with runOnUiThread, while the request runs on whichever thread calls this
     * method.
     */
    open fun savePlace(place: Place, name: String?, position: Int) {
        requireActivity().runOnUiThread(Runnable {
            getView()!!.findViewById<FrameLayout>(R.id.loadingProgress)
                .visibility = View.VISIBLE
        })
        val request = CreatePlaceRequest()
        request.name = name
        request.address = place.address
        request.latitude = place.latLng.latitude
        request.longitude = place.latLng.longitude
        var response: CreatePlaceResponse? = null
        if (apiAction != null) {
            response = apiAction!!.createPlace(request.multiValueMap())
        }
        // A null or unsuccessful response leaves savedPlaces unchanged, so the refresh below still
        // draws an empty star.
        if (response != null) {
            if (response.isSuccess()) {
                savedPlaces.put(position, response.id)
            }

        }

        requireActivity().runOnUiThread(Runnable {
            getView()!!.findViewById<FrameLayout>(R.id.loadingProgress)
                .visibility = View.GONE
            adapter?.notifyDataSetChanged()
        })
    }

    /**
     * Removes a saved place by its server id between showing and hiding the overlay; the caller
     * drops the savedPlaces entry itself.
     */
    open fun deleteSavedPoint(id: String) {
        requireActivity().runOnUiThread(Runnable {
            getView()!!.findViewById<FrameLayout>(R.id.loadingProgress)
                .visibility = View.VISIBLE
        })
        apiAction?.deletePlace(id)
        requireActivity().runOnUiThread(Runnable {
            getView()!!.findViewById<FrameLayout>(R.id.loadingProgress)
                .visibility = View.GONE
            adapter?.notifyDataSetChanged()
        })
    }

    inner class ResultsAdapter : RecyclerView.Adapter<ResultsAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.journey_searh_result_item_view, parent, false)
            return ViewHolder(view)
        }


        /**
         * A blank name hides the name view instead of showing empty text.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if ((places != null)) {
                val place = places?.get(position)
                if (place != null) {
                    holder.name.visibility = if (place.name.isBlank()) View.GONE else View.VISIBLE
                    if (!place.name.isBlank()) {
                        holder.name.text = place.name
                    }
                    if (!place.address.isBlank()) {
                        holder.address.text = place.address
                    } else {
                        // With no address, coordinates are shown to four decimals; for example,
                        // 51.50741 and -0.12771 give "51.5074, -.1277", because the pattern has no
                        // required integer digit.
                        val decimalFormat = DecimalFormat("###.0000")
                        val text =
                            decimalFormat.format(place.latLng.latitude) + ", " + decimalFormat.format(place.latLng.longitude)
                        holder.address.text = text
                    }

                    // If the row is saved, the star deletes it by its stored id and drops the key.
                    // Otherwise the star copies the coordinates and address into a fresh Place and
                    // saves it under the fixed name "android_place".
                    holder.star.setOnClickListener(View.OnClickListener {
                        if (savedPlaces.containsKey(position)) {
                            deleteSavedPoint(savedPlaces.get(position).toString())
                            savedPlaces.remove(position)

                        } else {
                            val newLocation = Place()
                            newLocation.latLng = place.latLng
                            newLocation.address = place.address
                            savePlace(newLocation, "android_place", position)
                        }
                    })
                    // The icon is chosen on each bind from savedPlaces, so it changes only after
                    // the adapter is refreshed.
                    holder.star.setImageDrawable(
                        requireActivity().getResources().getDrawable(
                            if (savedPlaces.containsKey(position)) {
                                R.drawable.ic_blue_star_filled
                            } else {
                                R.drawable.ic_blue_star_empty
                            }
                        )
                    )

                    // Only the coordinates and address are carried over, not the name, before the
                    // point is stored and the hosting activity is closed.
                    holder.rootLinearLayout.setOnClickListener(View.OnClickListener {
                        val newPlace = Place()
                        newPlace.latLng = place.latLng
                        newPlace.address = place.address
                        if (isStartPoint) {
                            JourneyModel.startPoint = newPlace
                        } else {
                            JourneyModel.endPoint = newPlace
                        }
                        requireActivity().finish()
                    })
                }
            }
        }


        override fun getItemCount(): Int {
            return places?.size?: 0
        }

        /**
         * Child views are looked up once per holder and reused on every bind.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val name: TextView = itemView.findViewById(com.mm.hollieguard.R.id.textViewName)
            val address: TextView = itemView.findViewById(com.mm.hollieguard.R.id.textViewAddress)
            val rootLinearLayout: View = itemView.findViewById(com.mm.hollieguard.R.id.rootLinearLayout)
            val star: ImageView = itemView.findViewById(com.mm.hollieguard.R.id.imageViewArrow)
        }
    }

    companion object {

        /**
         * Creates the JourneySearchResultFragment_ subclass with both values stored in the
         * arguments that onViewCreated reads.
         */
        @JvmStatic
        fun newInstance(searchText: String, isStartPoint: Boolean): JourneySearchResultFragment = JourneySearchResultFragment_().apply {
            arguments = Bundle().apply {
                putString(SEARCH_TEXT_KEY, searchText)
                putBoolean(IS_START_KEY, isStartPoint)
            }
        }
    }
}
