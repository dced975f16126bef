/*
 * Manages the saved-points list. It fetches all places from the server, shows each with its name
 * and address, and adds JourneyNewSavedPointFragment over content_frame, either to create a point
 * or to edit a tapped one. isStartPoint is null when newInstance got no argument; Back then
 * finishes the activity, and otherwise it pops the back stack. getSavedPoints fetches on a
 * background thread and updates places on the UI thread. reload, from Reloadable, lets other code
 * run that same fetch.
 */
package com.mm.neopanicguard.neopg.registrationv2.journey

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.api.ServerApiAction
import com.mm.neopanicguard.neopg.api.ServerApiAction_
import com.mm.neopanicguard.neopg.objects.PlaceFromXml
import com.mm.neopanicguard.neopg.registrationv2.journeybt.Reloadable
import com.mm.neopanicguard.neopg.util.RootUrlUtils
import com.dalbedor.reportingtool.Common

import org.androidannotations.annotations.Background
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.UiThread

import java.io.IOException
import java.text.DecimalFormat

/**
 * Bundle key written by newInstance and read in onViewCreated.
 */
private const val IS_START_KEY = "is_start_key"
@EFragment
open class JourneySavedPointsFragment : Fragment(), Reloadable{

    companion object {
        @JvmStatic
        fun newInstance(isStartPoint_: Boolean? = null): JourneySavedPointsFragment =
            JourneySavedPointsFragment_().apply {
                // With a null argument no Bundle is set, so isStartPoint stays null. That is the
                // state in which Back finishes the activity.
                isStartPoint_?.let {
                    arguments = Bundle().apply {
                        putBoolean(IS_START_KEY, it)
                    }
                }
            }
    }

    var adapter: ResultsAdapter? = null

    private val apiAction: ServerApiAction by lazy {
        val action = ServerApiAction_(context)
        action.setRootUrl(RootUrlUtils(context).rootUrl)
        action
    }

    /**
     * Three states: null (no argument), true or false. In this class only null versus set is used,
     * and it decides what Back does.
     */
    var isStartPoint: Boolean? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_journey_saved_points, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            // The false default matters only if a Bundle lacks the key. newInstance always puts
            // the key whenever it creates arguments.
            isStartPoint = it.getBoolean(IS_START_KEY, false)
        }
        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            if (isStartPoint != null) {
                requireActivity().supportFragmentManager.popBackStack()
            } else {
                requireActivity().finish()
            }
        }
        requireView().findViewById<Button>(R.id.buttonAddNewLocation).setOnClickListener {
            // add, not replace, leaves this fragment and its list underneath the new one.
            // commitAllowingStateLoss lets the transaction run even after state is saved, but it
            // can be lost if the activity is recreated.
            requireActivity().supportFragmentManager.beginTransaction()
                .add(R.id.content_frame, JourneyNewSavedPointFragment.newInstance(), "JourneyNewSavedPointFragment")
                .addToBackStack("JourneyNewSavedPointFragment")
                .commitAllowingStateLoss()
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = ResultsAdapter()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        getSavedPoints()
    }

    var places: Array<PlaceFromXml>? = null

    @Background
    open fun getSavedPoints() {
        // An IOException, a null body or isSuccess false all leave places unchanged, with no
        // message shown.
        val journeyDataResponse = try {
            Common.retrofitPGService.allPlaces.execute().body()
        } catch (e: IOException) {
            null
        }
        if (journeyDataResponse != null && journeyDataResponse.isSuccess) {
            val newPlaces = journeyDataResponse.places
            // If the fragment is detached when the request returns, activity is null and the
            // result is dropped.
            activity?.runOnUiThread {
                places = newPlaces
                view?.findViewById<RecyclerView>(R.id.recyclerView)?.let {
                    // An empty array hides the list. If places comes back null, size is null
                    // rather than 0, so the list stays visible and empty.
                    it.visibility = if (places?.size == 0) View.INVISIBLE else View.VISIBLE
                    it.adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    @UiThread
    open fun editSavedPoint(place: PlaceFromXml) {
        // Unlike the add button, this passes the tapped place to newInstance.
        requireActivity().supportFragmentManager.beginTransaction()
            .add(R.id.content_frame, JourneyNewSavedPointFragment.newInstance(place), "JourneyNewSavedPointFragment")
            .addToBackStack("JourneyNewSavedPointFragment")
            .commitAllowingStateLoss()
    }

    inner class ResultsAdapter :
        RecyclerView.Adapter<ResultsAdapter.ViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): JourneySavedPointsFragment.ResultsAdapter.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.journey_saved_point_item_view, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
        ) {
            // Tapping the row and tapping edit both lead to editSavedPoint with the same place.
            places?.get(position)?.let { place ->
                holder.name.text = place.name
                if (place.address.isNotBlank()) {
                    holder.address.text = place.address
                } else {
                    // Used only when the address is blank. The pattern gives four decimals and
                    // drops a zero integer part, so 0.5 prints as .5000.
                    val decimalFormat = DecimalFormat("###.0000")
                    holder.address.text = decimalFormat.format(place.latLng.latitude).toString() + ", " + decimalFormat.format(place.latLng.longitude).toString()
                }
                holder.cell.setOnClickListener {
                    editSavedPoint(place)
                }
                holder.edit.setOnClickListener {
                    editSavedPoint(place)
                }
            }
        }

        override fun getItemCount(): Int {
            return places?.size ?: 0
        }

        inner class ViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val name: TextView = itemView.findViewById(R.id.name_text_view)
            val address: TextView = itemView.findViewById(R.id.address_text_view)
            val edit: TextView = itemView.findViewById(R.id.edit_text_view)
            val cell: View = itemView.findViewById(R.id.cell)

        }
    }

    /**
     * Reloadable hook that simply repeats the background fetch and list refresh.
     */
    override fun reload() {
        getSavedPoints()
    }
}
