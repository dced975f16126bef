/*
 * Lists the user's saved places from the server so that one can be picked as the journey's start
 * or end point. newInstance stores that choice under IS_START_KEY. onViewCreated reads it back to
 * pick the pin icon and label, attaches a ResultsAdapter and starts getSavedPoints on a background
 * thread. The fetch swaps the places array in on the UI thread and refreshes the list. Tapping a
 * row writes a new Place into JourneyModel.startPoint or endPoint and finishes the activity.
 * Delete removes the place on the server and then fetches the whole list again.
 */
package com.mm.neopanicguard.neopg.registrationv2.journey

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.fragment.BaseMapFragment
import com.mm.neopanicguard.neopg.objects.Place
import com.mm.neopanicguard.neopg.objects.PlaceFromXml
import com.dalbedor.reportingtool.Common

import org.androidannotations.annotations.Background
import org.androidannotations.annotations.EFragment

import java.io.IOException
import java.text.DecimalFormat

/**
 * Bundle key shared by newInstance, which writes it, and onViewCreated, which reads it back.
 */
private const val IS_START_KEY = "is_start_key"
@EFragment
open class JourneySavedLocationsFragment : BaseMapFragment() {

    companion object {
        @JvmStatic
        fun newInstance(isStartPoint: Boolean): JourneySavedLocationsFragment =
            JourneySavedLocationsFragment_().apply {
                arguments = Bundle().apply {
                    putBoolean(IS_START_KEY, isStartPoint)
                }
            }
    }

    var adapter: ResultsAdapter? = null
    /**
     * Stays false until onViewCreated reads the argument. If there are no arguments it stays
     * false, so a picked row becomes the end point.
     */
    var isStartPoint = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_journey_saved_locations, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            isStartPoint = it.getBoolean(IS_START_KEY, false)
        }
        // Green pin and start label for a start point; red pin and end label otherwise.
        requireView().findViewById<ImageView>(R.id.imageViewPointType).setImageDrawable(resources.getDrawable(if (isStartPoint) R.drawable.ic_pin_on_map_green else R.drawable.ic_pin_on_map_red))
        requireView().findViewById<TextView>(R.id.textViewPointType).setText(if (isStartPoint) R.string.journey_start_location else R.string.journey_end_location)
        requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutBack).setOnClickListener {
           // Back pops the back stack instead of finishing, so the screen underneath is shown
           // again.
           requireActivity().supportFragmentManager.popBackStack()
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = ResultsAdapter()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        getSavedPoints()
    }

    /**
     * Assigned only on the UI thread inside getSavedPoints. It is null until the first successful
     * fetch, and while null getItemCount reports 0 rows.
     */
    var places: Array<PlaceFromXml>? = null

    @Background
    open fun getSavedPoints() {
        // An IOException becomes null. A null body or isSuccess false is ignored as well, so a
        // failed fetch keeps the current list and shows no message.
        val journeyDataResponse = try {
            Common.retrofitPGService.allPlaces.execute().body()
        } catch (e: IOException) {
            null
        }
        if (journeyDataResponse != null && journeyDataResponse.isSuccess) {
            val newPlaces = journeyDataResponse.places
            // activity is null if the fragment has been detached by the time the call returns; the
            // result is then dropped.
            activity?.runOnUiThread {
                places = newPlaces
                view?.findViewById<RecyclerView>(R.id.recyclerView)?.let {
                    // An empty array hides the list, and INVISIBLE keeps its space. If the
                    // response's places is null, size is null, which is not 0, so the list stays
                    // visible with no rows.
                    it.visibility = if (places?.size == 0) View.INVISIBLE else View.VISIBLE
                    it.adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    @Background
    open fun deleteSavedPoint(id: String) {
        // Both calls run on this background thread in turn, so the delete request completes before
        // the list is fetched again.
        apiAction.deletePlace(id)
        getSavedPoints()
    }

    inner class ResultsAdapter :
        RecyclerView.Adapter<ResultsAdapter.ViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): JourneySavedLocationsFragment.ResultsAdapter.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.journey_saved_location_item_view, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
        ) {
            // Each click handler captures this row's place, so it acts on the item as bound, even
            // if a later fetch replaces places.
            places?.get(position)?.let { place ->
                if (place.address.isNotBlank()) {
                    holder.address.text = place.address
                } else {
                    // The pattern always prints four decimals and drops a zero integer part. For
                    // example, 51.507351 prints as 51.5074 and -0.1278 prints as -.1278.
                    val decimalFormat = DecimalFormat("###.0000")
                    holder.address.text = decimalFormat.format(place.latLng.latitude).toString() + ", " + decimalFormat.format(place.latLng.longitude).toString()
                }
                holder.cell.setOnClickListener {
                    // Only latLng and address are copied from the saved entry into the Place
                    // stored in JourneyModel.
                    val newPlace = Place()
                    newPlace.latLng = place.latLng
                    newPlace.address = place.address
                    if (isStartPoint) {
                        JourneyModel.startPoint = newPlace
                    } else {
                        JourneyModel.endPoint = newPlace
                    }
                    requireActivity().finish()
                }
                holder.delete.setOnClickListener {
                    // deleteSavedPoint is @Background, so the click returns at once and the list
                    // refreshes when the new fetch lands.
                    deleteSavedPoint(place.id)
                }
            }
        }

        override fun getItemCount(): Int {
            return places?.size ?: 0
        }

        inner class ViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val address: TextView = itemView.findViewById(com.mm.hollieguard.R.id.textViewAddress)
            val delete: TextView = itemView.findViewById(R.id.textViewDelete)
            val cell: View = itemView.findViewById(R.id.cell)

        }
    }
}
