/*
 * Shows invite users as RecyclerView rows, one row per list entry, inflated from the
 * assigned_license_item layout. onBindViewHolder passes each entry to the ViewHolder, which fills
 * in the name and registration status. Every row tap sends that entry back to the caller's
 * OnItemClickListener, and the entry may be null.
 */
package com.mm.neopanicguard.neopg.inviteusers.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.inviteusers.InviteUserModelResponse

class InviteUserAdapter(
    private val userList: List<InviteUserModelResponse.InviteUserModel?>,
    private val clickListener: OnItemClickListener
) : RecyclerView.Adapter<InviteUserAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.assigned_license_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = userList[position]
        holder.bind(user)
    }

    override fun getItemCount(): Int = userList.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameTextView: TextView = itemView.findViewById(com.mm.hollieguard.R.id.textViewTitle)
        private val checkBox: CheckBox = itemView.findViewById(com.mm.hollieguard.R.id.checkBox)
        private val statusRoot: View = itemView.findViewById(com.mm.hollieguard.R.id.statusRoot)
        private val statusTextView: TextView = itemView.findViewById(com.mm.hollieguard.R.id.statusText)

        /**
         * Holders are recycled, so the checkbox and status are reset first. A null entry ends
         * unchecked with its status hidden, while any non-null entry is checked and shows its
         * status.
         */
        fun bind(user: InviteUserModelResponse.InviteUserModel?) {
            // Set initial state
            checkBox.isChecked = false
            statusRoot.visibility = View.GONE

            if (user != null) {
                val name = "${user.firstname} ${user.lastname}"
                nameTextView.text = name
                // Any nonzero isRegistered counts as active. For example, 1 gives status_active in
                // the active color, and 0 gives status_pending in the pending color.
                val activeStatus = user.isRegistered != 0
                statusTextView.setText(if (activeStatus) R.string.status_active else R.string.status_pending)
                statusTextView.setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        if (activeStatus) R.color.invite_status_active else R.color.invite_status_pending
                    )
                )
                checkBox.isChecked = true
                statusRoot.visibility = View.VISIBLE
            }

            // The listener is set again on every bind, so a tap reports the entry bound now rather
            // than one the recycled holder showed earlier.
            itemView.setOnClickListener {
                clickListener.onItemClick(user)
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(inviteUserModel: InviteUserModelResponse.InviteUserModel?)
    }
}
