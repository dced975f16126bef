/*
 * Shows a plain list of contact names and is used by GroupAdapter as the member list inside each
 * group row. The contacts are fixed at construction, so showing other members needs a new adapter.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.objects.OneContactResponse

class GroupContactAdapter(val contacts: List<OneContactResponse>): RecyclerView.Adapter<GroupContactAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater
            .from(parent.context)
            .inflate(R.layout.list_item_group_contact, parent, false)
    )

    /**
     * Only the name is bound; rows have no click handling.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title.text = contacts[position].name
    }

    override fun getItemCount(): Int = contacts.size

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(com.mm.hollieguard.R.id.textViewTitle)
    }
}
