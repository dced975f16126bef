/*
 * Shows a checklist of contacts where tapping a row or its checkbox flips that contact's selected
 * flag. setContacts replaces the whole list and redraws every row, and callers read the choices
 * back from the public contacts list.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.objects.OneContactResponse

class ContactAdapter : RecyclerView.Adapter<ContactAdapter.ViewHolder>() {

    val contacts = arrayListOf<OneContactResponse>()

    /**
     * The list holds the same objects as the passed array, so toggling selected here also changes
     * the caller's items.
     */
    fun setContacts(list: Array<OneContactResponse>) {
        contacts.clear()
        contacts.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_share_lication_contact, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = contacts[position]

        // Going through performClick makes the checkbox change its own tick and also run the
        // listener below, so a row tap and a box tap act alike.
        holder.itemView.setOnClickListener { holder.cb.performClick() }

        holder.title.text = item.name
        // Set on every bind because holders are reused; without it a recycled row would keep the
        // previous contact's tick.
        holder.cb.isChecked = item.selected
        // Flips the stored flag instead of reading isChecked, which stays in step only because
        // each click toggles both once.
        holder.cb.setOnClickListener { item.selected = !item.selected }
    }

    override fun getItemCount() = contacts.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(com.mm.hollieguard.R.id.tvName)
        val cb: CheckBox = itemView.findViewById(R.id.cb)
    }
}
