/*
 * Creates, renames or deletes a contact group, lists the contacts that belong to it and lets each
 * one be removed from it. The group optionally arrives in the fragment arguments; while it is null
 * the screen is in create mode, and a successful create with a callback stores a local group so
 * later steps have an id. Server calls run in GlobalScope coroutines through the lazily built API
 * client, with progress and alerts sent through registrationHelper and view changes posted back
 * with runOnUiThread. getContacts fills the shared contacts list, which the inner adapter reads
 * and redraws after each load.
 */
package com.mm.neopanicguard.neopg.registrationv2.settings.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.api.ServerApiAction
import com.mm.neopanicguard.neopg.api.ServerApiAction_
import com.mm.neopanicguard.neopg.objects.CreateGroupJsonResponse
import com.mm.neopanicguard.neopg.objects.EmergencyContactsSendJson
import com.mm.neopanicguard.neopg.objects.OneContactResponse
import com.mm.neopanicguard.neopg.objects.OneGroupResponse
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment
import com.mm.neopanicguard.neopg.util.RootUrlUtils
import com.mm.neopanicguard.neopg.util.SA
import com.segment.analytics.Properties

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.springframework.util.LinkedMultiValueMap

class EditGroupFragment : BaseRegistrationFragment() {

    /**
     * Built on first use rather than at construction, because requireContext() throws before the
     * fragment is attached; the default lazy is synchronized, so the first access may come from a
     * coroutine thread.
     */
    private val serverApiAction: ServerApiAction by lazy {
        ServerApiAction_(requireContext()).apply { setRootUrl(RootUrlUtils(requireContext()).getRootUrl()) }
    }

    private var contactsAdapter: ContactsAdapter? = null
    /**
     * Contacts of the current group, written by getContacts and null until the first load
     * finishes; while null the adapter reports zero rows.
     */
    private var contacts: List<OneContactResponse>? = null

    /**
     * Null means create mode; set from the arguments in onViewCreated, or replaced in
     * createUpdateGroup after a create that was given a callback.
     */
    private var group: OneGroupResponse? = null

    companion object {
        @JvmStatic
        fun newInstance(
            group: OneGroupResponse? = null
        ): EditGroupFragment {
            return EditGroupFragment().apply {
                // Arguments are set only when a group is passed, so newInstance() without one
                // yields a fragment with null arguments that opens in create mode.
                group?.let {
                    arguments = Bundle().apply {
                        putSerializable("group", group)
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_group, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.removeFragment(this)
        }

        contactsAdapter = ContactsAdapter()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = contactsAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())

        // The safe cast gives null both when arguments are missing and when the stored value is of
        // another type.
        group = arguments?.getSerializable("group") as? OneGroupResponse
        group?.let {
            requireView().findViewById<EditText>(R.id.editTextGroupName).setText(it.name)
            // The remove option is shown only for an existing group, since deleteGroup needs its
            // id.
            requireView().findViewById<TextView>(R.id.textViewRemoveGroup).visibility = View.VISIBLE
        }

        requireView().findViewById<TextView>(R.id.textViewRemoveGroup).setOnClickListener {
            requireActivity().runOnUiThread {
                AlertDialog.Builder(requireActivity()).apply {
                    setTitle(R.string.bluetooth_warning_upper)
                    setMessage(R.string.reg_delete_group_prompt)
                    setPositiveButton(R.string.ok) { dialog, which ->
                        deleteGroup()
                        dialog.dismiss()
                    }
                    setNegativeButton(R.string.cancel) { dialog, which ->
                        dialog.dismiss()
                    }
                }.let {
                    it.create().show()
                }
            }
        }

        requireView().findViewById<TextView>(R.id.textViewAddNewMember).setOnClickListener {
            // A new group has no id yet, so it is saved first; the callback runs only after
            // success, once group has been set, which makes the group!! inside it non-null.
            if (group == null) {
                createUpdateGroup {
                    registrationHelper.addFragment(AddContactsToGroupFragment.newInstance(group!!))
                }
            } else {
                registrationHelper.addFragment(AddContactsToGroupFragment.newInstance(group!!))
            }
        }

        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            createUpdateGroup()
        }

        reload()
    }

    /**
     * Contacts are loaded only when a group exists, because they are filtered by its id.
     */
    override fun reload() {
        super.reload()
        group?.let {
            getContacts()
        }
    }

    private fun createUpdateGroup(
        callback: Runnable? = null
    ) {
        // isEmpty checks length only, so a name of spaces passes while an empty field is flashed
        // red and nothing is sent.
        if (requireView().findViewById<EditText>(R.id.editTextGroupName).text.isEmpty()) {
            registrationHelper.playRed(requireView().findViewById<EditText>(R.id.editTextGroupName))
            return
        }
        requireActivity().runOnUiThread {
            registrationHelper.showProgress()
        }
        // Without a dispatcher argument the launch runs on Dispatchers.Default, keeping the
        // blocking server calls off the main thread.
        GlobalScope.launch {
            try {
                val groupData = LinkedMultiValueMap<String, String>().apply {
                    add("name", requireView().findViewById<EditText>(R.id.editTextGroupName).text.toString())
                    add("is_active", "1")
                }
                // Create when no group is known, otherwise update by the existing id; both results
                // provide isSuccess and flatError for the check below.
                val result = if (group == null) {
                    val createResult = serverApiAction.createNewGroup(groupData);
                    createResult
                } else {
                    serverApiAction.updateGroup(groupData, group!!.id);
                }

                /* track */
                if (group == null && result is CreateGroupJsonResponse) {
                    // Only a newly created group is tracked, with the id returned by the server.
                    SA.track(SA.Event.event_group_added, Properties().putValue(SA.Property.group_id.value, result.id))
                }

                // Progress is hidden before the outcome is checked, so it clears on both branches.
                registrationHelper.hideProgress()
                if (!result.isSuccess()) {
                    registrationHelper.presentAlert(result.flatError())
                } else {
                    requireActivity().runOnUiThread {
                        // From the Submit button there is no callback and the screen closes; from
                        // the add-member path the screen stays and the callback continues.
                        if (callback == null) {
                            registrationHelper.removeFragment(this@EditGroupFragment)
                        } else {
                            // keep the newly created group so the callback can work with it
                            group = OneGroupResponse().apply {
                                name = requireView().findViewById<EditText>(R.id.editTextGroupName).text.toString()
                                // The cast holds because the callback path is only reached when
                                // group was null, so the create branch ran; for example a returned
                                // id of 42 becomes the string "42".
                                id = (result as CreateGroupJsonResponse).id.toString()
                            }
                            callback.run()
                        }
                    }
                }
            } catch (ex: Exception) {
                registrationHelper.hideProgress()
                registrationHelper.presentAlert(ex.localizedMessage)
            }
        }
    }

    private fun getContacts() {
        GlobalScope.launch {
            try {
                // Loads every contact and keeps those whose groups list contains this group's id
                // as a string; with id 7, a contact in ["3","7"] is kept and one in ["3"] is
                // dropped.
                val allContacts = serverApiAction.allContacts.contacts.filter { it.groups.indexOf(group!!.id.toString()) >= 0 }
                contacts = allContacts

                requireActivity().runOnUiThread {
                    contactsAdapter?.notifyDataSetChanged()
                }
            } catch (ex: Exception) {
                registrationHelper.presentAlert(ex.localizedMessage)
            }
        }
    }

    private fun deleteGroup() {
        requireActivity().runOnUiThread {
            registrationHelper.showProgress()
        }
        GlobalScope.launch {
            try {
                // On success the screen closes, since the group it edits no longer exists.
                val result = serverApiAction.deleteGroup(group!!.id);
                registrationHelper.hideProgress()
                if (!result.isSuccess()) {
                    registrationHelper.presentAlert(result.flatError())
                } else {
                    requireActivity().runOnUiThread {
                        registrationHelper.removeFragment(this@EditGroupFragment)
                    }
                }
            } catch (ex: Exception) {
                registrationHelper.hideProgress()
                registrationHelper.presentAlert(ex.localizedMessage)
            }
        }
    }

    private fun removeFromGroup(
        contact: OneContactResponse
    ) {
        // The id is removed from the contact object in place before the request, and the request
        // below sends a copy of the groups that remain.
        contact.groups.remove(group!!.id)
        requireActivity().runOnUiThread {
            registrationHelper.showProgress()
        }
        GlobalScope.launch {
            try {
                val contactData = EmergencyContactsSendJson().apply {
                    name = contact.name
                    mobile_country_code = contact.mobile_country_code
                    mobile = contact.phone
                    // Every field of the contact is resent with the reduced group list, so the
                    // update changes only its membership.
                    groups = ArrayList(contact.groups)
                    id = contact.id
                }.multiValueMap()
                val result = serverApiAction.updateContact(contactData, contact.id);

                if (!result.isSuccess()) {
                    registrationHelper.presentAlert(result.flatError())
                } else {
                    requireActivity().runOnUiThread {
                        // Reloading fetches contacts again, so the removed one drops out of the
                        // list.
                        reload()
                    }
                }
            } catch (ex: Exception) {
                registrationHelper.presentAlert(ex.localizedMessage)
            }
            // Progress is hidden after success, server error or exception alike.
            registrationHelper.hideProgress()
        }
    }

    inner class ContactsAdapter : RecyclerView.Adapter<ContactsAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_contact_remove, parent, false)
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // A position without a contact is left unbound rather than failing.
            contacts?.get(position)?.let { contact ->
                holder.title.text = contact.name
                // The listener is set on every bind, so a recycled row always removes the contact
                // it currently shows.
                holder.removeFromGroupTextView.setOnClickListener {
                    removeFromGroup(contact)
                }
            }
        }

        override fun getItemCount(): Int {
            return contacts?.size ?: 0
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val title: TextView = itemView.findViewById(com.mm.hollieguard.R.id.textViewTitle)
            val removeFromGroupTextView: TextView = itemView.findViewById(R.id.removeFromGroupTextView)
        }
    }
}
