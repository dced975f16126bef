/*
 * Lists the contacts that do not yet belong to the group passed in the arguments, and lets the
 * user tap one to add it to that group on the server. onViewCreated reads the group, sets up the
 * header, the buttons and the list, then calls reload. reload fetches all contacts and groups on a
 * background coroutine, keeps the contacts lacking this group's id, and stores them in a field
 * that the adapter reads. Tapping a row appends the group id to that contact, sends the whole
 * contact as an update, and removes this fragment on success. The submit button opens
 * AddContactFragment with the fetched groups and this group's id.
 */
package com.mm.neopanicguard.neopg.registrationv2.settings.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.api.ServerApiAction
import com.mm.neopanicguard.neopg.api.ServerApiAction_
import com.mm.neopanicguard.neopg.objects.EmergencyContactsSendJson
import com.mm.neopanicguard.neopg.objects.OneContactResponse
import com.mm.neopanicguard.neopg.objects.OneGroupResponse
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment
import com.mm.neopanicguard.neopg.util.RootUrlUtils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Bundle key shared by newInstance, which writes the group, and onViewCreated, which reads it
 * back.
 */
private const val GROUP_KEY = "group"

class AddContactsToGroupFragment : BaseRegistrationFragment() {

    /**
     * Created lazily because requireContext only works once the fragment is attached; the root URL
     * is set before any request is made.
     */
    private val serverApiAction: ServerApiAction by lazy {
        ServerApiAction_(
            requireContext()
        ).apply {
            setRootUrl(RootUrlUtils(requireContext()).rootUrl)
        }
    }

    private var group: OneGroupResponse? = null
    /**
     * Contacts that can still be added; the adapter reads this array directly and shows zero rows
     * while it is null.
     */
    private var contacts: Array<OneContactResponse>? = null
    /**
     * Every group, kept only to pass to AddContactFragment from the submit button.
     */
    private var groups: Array<OneGroupResponse>? = null
    private var contactsAdapter: ContactsAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_add_contacts_to_group, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // `as?` yields null when the argument is absent, but the lines below use `group!!`, so the
        // fragment must be built through newInstance.
        group = arguments?.getSerializable(GROUP_KEY) as? OneGroupResponse

        // The localized prefix is followed by the group name in bold tags and parsed as HTML, so a
        // group named Family appears in bold after the prefix.
        requireView().findViewById<TextView>(R.id.textViewGroupName).text =
            HtmlCompat.fromHtml(
                getString(R.string.reg_adding_contacts_to_group)
                        + "<b>" + group!!.name + "</b>",
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            requireActivity().finish()
        }
        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            // Relies on `groups` having been filled by a finished getContacts call.
            registrationHelper.addFragment(
                AddContactFragment.newInstance(
                    groups!!,
                    null,
                    group!!.id.toInt()
                )
            )
        }
        contactsAdapter = ContactsAdapter()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = contactsAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(requireContext())

        reload()
    }

    override fun reload() {
        super.reload()
        getContacts()
    }

    /**
     * Progress is shown on the calling thread, and the requests run on GlobalScope. UI changes go
     * through runOnUiThread, while the catch block calls the helper from the background thread.
     */
    private fun getContacts() {
        registrationHelper.showProgress()
        GlobalScope.launch {
            try {
                // Only contacts that are not yet in this group can be added
                contacts = serverApiAction.allContacts.contacts.filter {
                    // -1 means the group id is absent: a contact in groups [3, 7] is kept for
                    // group 5 and dropped for group 7.
                    it.groups.indexOfFirst { it == group!!.id } == -1
                }.toTypedArray()
                groups = serverApiAction.allGroups.groups
                requireActivity().runOnUiThread {
                    registrationHelper.hideProgress()
                    // The array is replaced as a whole, so the entire list is redrawn.
                    contactsAdapter?.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                registrationHelper.presentAlert(e.localizedMessage)
                registrationHelper.hideProgress()
            }
        }
    }

    fun addContactToGroup(contact: OneContactResponse) {
        // The id is appended to the contact's own list before the request, so the local object
        // holds the new group whatever the server answers.
        contact.groups.add(group!!.id)
        requireActivity().runOnUiThread {
            registrationHelper.showProgress()
        }
        GlobalScope.launch {
            try {
                // The update carries every field of the contact, so the server receives the full
                // contact with its extended group list.
                val sendDto = EmergencyContactsSendJson().apply {
                    name = contact.name
                    mobile_country_code = contact.mobile_country_code
                    mobile = contact.phone
                    groups = ArrayList(contact.groups)
                    id = contact.id
                }
                val response = serverApiAction.updateContact(sendDto.multiValueMap(), contact.id)
                if (!response.isSuccess) {
                    registrationHelper.presentAlert(response.flatError())
                } else {
                    // On success this screen is removed; on failure it stays open and shows the
                    // server's error.
                    requireActivity().runOnUiThread {
                        registrationHelper.removeFragment(this@AddContactsToGroupFragment)
                    }
                }
            } catch (e: Exception) {
                registrationHelper.presentAlert(e.localizedMessage)
            }
            // Runs after both the success path and the catch, so the progress indicator is always
            // hidden.
            registrationHelper.hideProgress()
        }
    }

    inner class ContactsAdapter :
        RecyclerView.Adapter<ContactsAdapter.ViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            val view = LayoutInflater
                .from(parent.context)
                .inflate(
                    R.layout.list_item_contact_add_to_group,
                    parent,
                    false
                )
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // A null array binds nothing, and a row is clickable only when a contact exists at
            // that position.
            val contact = contacts?.get(position)
            contact?.let {
                holder.title.text = contact.name
                holder.itemView.setOnClickListener {
                    addContactToGroup(contact)
                }
            }
        }

        override fun getItemCount(): Int {
            return contacts?.size ?: 0
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val title: TextView = itemView.findViewById(com.mm.hollieguard.R.id.textViewTitle)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(group: OneGroupResponse) = AddContactsToGroupFragment().apply {
            arguments = Bundle().apply {
                putSerializable(GROUP_KEY, group)
            }
        }
    }
}
