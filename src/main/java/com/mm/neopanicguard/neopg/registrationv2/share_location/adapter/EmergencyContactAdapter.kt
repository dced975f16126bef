/*
 * Lists shared-location entries by the name of each event's user and hands the tapped entry to the
 * listener given at construction. setData replaces all entries and redraws every row.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.registrationv2.share_location.model.event.SharedLocation

/**
 * The listener receives the whole SharedLocation of the tapped row, not just its event.
 */
class EmergencyContactAdapter(private val listener: (SharedLocation) -> Unit) :
    RecyclerView.Adapter<EmergencyContactAdapter.ViewHolder>() {

    private val list = arrayListOf<SharedLocation>()

    fun setData(list: List<SharedLocation>) {
        this.list.clear()
        this.list.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_emergency_contact, parent, false)
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // With firstname "Ann" and a null lastname the row reads "Ann " with a trailing space, and
        // with no user at all it is a single space.
        val item = list[position].event
        val user = item?.user

        // A null event, a null user or a null name part becomes an empty string.
        holder.tv.text = "${user?.firstname ?: ""} ${user?.lastname ?: ""}"

        // The click still fires for entries whose event or user is null, showing only a blank
        // name.
        holder.itemView.setOnClickListener { listener(list[position]) }
    }

    override fun getItemCount() = list.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv: TextView = itemView.findViewById(com.mm.hollieguard.R.id.tvName)
    }
}
