/*
 * Shows groups, each with a checkbox and a collapsible nested list of its member contacts.
 * setGroups and setContacts may come in either order; each redraws all rows, and membership is
 * worked out again on every bind. Selection and open state live on the group objects, so they
 * survive holder reuse and getSelectedGroups reads them back.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.objects.OneContactResponse
import com.mm.neopanicguard.neopg.objects.OneGroupResponse
import com.mm.neopanicguard.neopg.util.Utils

class GroupAdapter: RecyclerView.Adapter<GroupAdapter.ViewHolder>() {

    private val groups = arrayListOf<OneGroupResponse>()
    private val contacts = arrayListOf<OneContactResponse>()

    fun setGroups(arr: Array<OneGroupResponse>) {
        groups.clear()
        groups.addAll(arr)
        notifyDataSetChanged()
    }

    fun setContacts(arr: Array<OneContactResponse>) {
        contacts.clear()
        contacts.addAll(arr)
        notifyDataSetChanged()
    }

    /**
     * Keeps list order and gives an empty list when nothing is ticked.
     */
    fun getSelectedGroups(): List<OneGroupResponse> = groups.filter { it.selected }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(
            LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_share_location_group, parent, false)
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = groups[position]

        holder.title.text = item.name

        // Text, arrow and visibility are reset from isOpened on each bind so a reused holder does
        // not keep the last group's expanded look; the click handler below repeats the same three
        // updates.
        holder.textViewShowMembers.text = if (item.isOpened) holder.textViewShowMembers.context.getString(R.string.reg_members)
        else holder.textViewShowMembers.context.getString(R.string.reg_show_members)
        holder.imageViewArrow.setImageResource(if (item.isOpened) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down)
        holder.groupMembers.visibility = if (item.isOpened) View.VISIBLE else View.GONE

        holder.cb.isChecked = item.selected
        // Only the checkbox toggles selection; tapping elsewhere on the row does nothing to it.
        holder.cb.setOnClickListener { item.selected = !item.selected }

        // A contact counts as a member when its groups contains the group's id turned into a
        // string.
        val neededGroups = contacts.filter { it.groups.indexOf(item.id.toString()) >= 0 }
        // A fresh nested adapter and layout manager are built on every bind, reflecting the
        // current contacts.
        holder.groupMembers.adapter = GroupContactAdapter(neededGroups)
        holder.groupMembers.layoutManager = LinearLayoutManager(holder.itemView.context)
        // Height is Utils.dpToPx(40, …) times the member count, so three members get three times
        // that value and a group without members gets height 0.
        holder.groupMembers.layoutParams.height =
            (Utils.dpToPx(40, holder.itemView.context) * neededGroups.size)

        // Updates the views directly without notifying the adapter; isOpened is also saved so the
        // next bind shows the same state.
        holder.showMembersLayout.setOnClickListener {
            item.isOpened = !item.isOpened
            holder.textViewShowMembers.text = if (item.isOpened) holder.textViewShowMembers.context.getString(R.string.reg_members)
            else holder.textViewShowMembers.context.getString(R.string.reg_show_members)
            holder.imageViewArrow.setImageResource(if (item.isOpened) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down)
            holder.groupMembers.visibility = if (item.isOpened) View.VISIBLE else View.GONE
        }
    }

    override fun getItemCount(): Int = groups.size

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(com.mm.hollieguard.R.id.textViewTitle)
        val showMembersLayout: View = itemView.findViewById(R.id.showMemberLayout)
        val textViewShowMembers: TextView = itemView.findViewById(R.id.textViewShowMembers)
        val imageViewArrow: ImageView = itemView.findViewById(com.mm.hollieguard.R.id.imageViewArrow)
        val groupMembers: RecyclerView = itemView.findViewById(R.id.groupMembers)
        val cb: CheckBox = itemView.findViewById(R.id.cb)
    }

}
