/*
 * Shows the account's contacts and groups in one RecyclerView, where a segmented control swaps
 * between a contacts adapter and a groups adapter and relabels the submit button to match. Both
 * lists live in the fragment's nullable arrays. getContacts fills them from the server on a
 * background coroutine, and the adapters read them directly, so the lists stay empty until the
 * first load finishes. After loading, a main-thread block notifies both adapters and hands the
 * submit button's screen rectangle to the tutorial presenter. Each group row can expand to list
 * its member contacts, and it has a switch whose change updateGroupActiveState sends to the
 * server.
 */
package com.mm.neopanicguard.neopg.registrationv2.settings.contacts

import android.content.res.Resources
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.api.ServerApiAction
import com.mm.neopanicguard.neopg.api.ServerApiAction_
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.objects.OneContactResponse
import com.mm.neopanicguard.neopg.objects.OneGroupResponse
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialAppScreen
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialPresenter
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialView
import com.mm.neopanicguard.neopg.registrationv2.views.SegmentedView
import com.mm.neopanicguard.neopg.util.RootUrlUtils
import com.mm.neopanicguard.neopg.util.SA
import com.segment.analytics.Traits
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.springframework.util.LinkedMultiValueMap

class ContactsListFragment : BaseRegistrationFragment(), TutorialAppScreen {

    /**
     * Takes no arguments, because all data is fetched after the view exists, in onViewCreated.
     */
    companion object {
        @JvmStatic
        fun newInstance(): ContactsListFragment {
            return ContactsListFragment()
        }
    }

    /**
     * Both arrays are written only by getContacts on a background coroutine and read directly by
     * the adapters; while null, the adapters report zero rows.
     */
    private var contacts: Array<OneContactResponse>? = null
    private var groups: Array<OneGroupResponse>? = null

    private var contactsAdapter: ContactsAdapter? = null
    /**
     * Besides the load in getContacts, updateGroupActiveState also notifies this adapter after a
     * successful server update.
     */
    var groupsAdapter: GroupsAdapter? = null

    /**
     * Built on first use, which needs an attached context; the root URL is read once, at that
     * moment.
     */
    private val serverApiAction: ServerApiAction by lazy {
        val action = ServerApiAction_(requireContext())
        action.setRootUrl(RootUrlUtils(requireContext()).getRootUrl())
        action
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_contacts_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back finishes the whole hosting activity rather than popping just this fragment.
        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            requireActivity().finish()
        }

        SA.screen(SA.Screen.contacts)

        val segmentedView = requireView().findViewById<SegmentedView>(R.id.segmentedView)
        // The button order sets the index used by both listeners below: 0 is contacts, 1 is
        // groups.
        segmentedView.setButtons(arrayOf(
            Session.context.getString(R.string.reg_contacts),
            Session.context.getString(R.string.reg_groups)
        ))
        // Both tabs share one RecyclerView, so switching tabs only swaps its adapter and the
        // submit button's label.
        requireView().findViewById<SegmentedView>(R.id.segmentedView).selectionChangeListener = object :
            SegmentedView.SelectionChangeListener {
            override fun onSelectionChanged(index: Int) {
                when (index) {
                    0 -> {
                        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = contactsAdapter
                        requireView().findViewById<Button>(R.id.buttonSubmit).text = Session.context.getString(R.string.reg_add_new_contact)
                    }
                    1 -> {
                        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = groupsAdapter
                        requireView().findViewById<Button>(R.id.buttonSubmit).text = Session.context.getString(R.string.reg_add_new_group)
                    }
                }
                // Forces the newly attached adapter to rebind from the current arrays.
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
            }

        }

        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            // The action follows the segment selected at tap time, not at the time this listener
            // was set.
            when (requireView().findViewById<SegmentedView>(R.id.segmentedView).selectedIndex) {
                // The groups come with the first load; until then there is nothing to pick from.
                0 -> groups?.let { registrationHelper.addFragment(AddContactFragment.newInstance(it)) }
                // A new group needs no loaded data, so EditGroupFragment opens without arguments.
                1 -> registrationHelper.addFragment(EditGroupFragment.newInstance())
            }
        }


        // The adapters exist before the first reload, so the notify calls made after loading reach
        // them instead of being skipped by the null-safe calls.
        contactsAdapter = ContactsAdapter()
        groupsAdapter = GroupsAdapter()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = contactsAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(requireContext())

        reload()
    }

    override fun showNextPage() {
        //skip
    }

    /**
     * Runs the base class's reload first, then refetches both lists.
     */
    override fun reload() {
        super.reload()

        getContacts()
    }

    private fun getContacts() {
        // Progress is shown here on the calling thread and hidden either in the catch below or
        // inside the posted UI block.
        registrationHelper.showProgress()

        GlobalScope.launch {
            try {
                // The two requests run one after the other; if the groups request throws, contacts
                // already holds the new array while groups keeps its previous value.
                contacts = serverApiAction.allContacts.contacts
                groups = serverApiAction.allGroups.groups
            } catch (e: Exception) {
                registrationHelper.hideProgress()
                registrationHelper.presentAlert(e.localizedMessage ?: e.toString())
                return@launch
            }

            // The traits carry the size of each list, and a list still null adds no value; for
            // example, 3 contacts and 2 groups put 3 and 2 under the two identify fields.
            val traits = Traits()
            contacts?.let {
                traits.putValue(SA.IdentifyField.contact_count.value, it.size)
            }
            groups?.let {
                traits.putValue(SA.IdentifyField.group_count.value, it.size)
            }
            SA.identify(traits)

            // The adapters and view lookups must run on the main thread, so the UI update is
            // posted there, unless the screen has been left meanwhile.
            activity?.runOnUiThread {
                registrationHelper.hideProgress()
                // hideProgress runs before this check, so the spinner is cleared even when the
                // view is already gone.
                if (view == null) return@runOnUiThread

                contactsAdapter?.notifyDataSetChanged()
                groupsAdapter?.notifyDataSetChanged()

                // Register the submit button's screen bounds for the tutorial overlay
                val location = IntArray(2)
                // getLocationOnScreen gives the top-left corner, and adding width and height gives
                // the opposite corner; a 200×48 button at (20, 900) yields RectF(20, 900, 220,
                // 948).
                requireView().findViewById<Button>(R.id.buttonSubmit).getLocationOnScreen(location)
                val viewRect = RectF(
                    location[0].toFloat(), location[1].toFloat(), (location[0] +
                            requireView().findViewById<Button>(R.id.buttonSubmit).width).toFloat(),
                    (location[1] + requireView().findViewById<Button>(R.id.buttonSubmit).height).toFloat()
                )

                TutorialPresenter.instance.addRect(
                    TutorialPresenter.RectType.addNewContactRect,
                    viewRect
                )

                // The fragment registers itself both as the owner of the tutorial view and as the
                // presenter's current app screen.
                TutorialPresenter.instance.setTutorialView(requireView().findViewById<TutorialView>(R.id.tutorialView), this@ContactsListFragment)
                TutorialPresenter.instance.appScreen = this@ContactsListFragment
            }
        }
    }

    /**
     * Each row shows one contact's name, and tapping it opens AddContactFragment with the loaded
     * group array and that contact.
     */
    inner class ContactsAdapter : RecyclerView.Adapter<ContactsAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val title: TextView = itemView.findViewById(com.mm.hollieguard.R.id.textViewTitle)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_contact, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            contacts?.get(position)?.let { contact ->
                holder.title.text = contact.name

                holder.itemView.setOnClickListener {
                    registrationHelper.addFragment(AddContactFragment.newInstance(groups!!, contact))
                }
            }
        }

        override fun getItemCount(): Int {
            // Zero rows until the first successful load sets contacts.
            return contacts?.size ?: 0
        }
    }

    /**
     * A read-only list of one group's members, built anew on each GroupsAdapter bind; its contacts
     * property shadows the fragment's array inside this class.
     */
    inner class GroupContactsAdapter(val contacts: List<OneContactResponse>) : RecyclerView.Adapter<GroupContactsAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val title: TextView = itemView.findViewById(com.mm.hollieguard.R.id.textViewTitle)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_group_contact, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val contact = contacts[position]

            holder.title.text = contact.name
        }

        override fun getItemCount(): Int {
            return contacts.size
        }
    }

    /**
     * Each row shows a group with its edit link, an expandable member list and an active switch,
     * all read from the group objects in the fragment's groups array.
     */
    inner class GroupsAdapter : RecyclerView.Adapter<GroupsAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val title: TextView = itemView.findViewById(com.mm.hollieguard.R.id.textViewTitle)
            val editGroupTextView: TextView = itemView.findViewById(R.id.textViewEditGroup)
            val showMembersLayout: View = itemView.findViewById(R.id.showMemberLayout)
            val textViewShowMembers: TextView = itemView.findViewById(R.id.textViewShowMembers)
            val imageViewArrow: ImageView = itemView.findViewById(com.mm.hollieguard.R.id.imageViewArrow)
            val groupMembers: RecyclerView = itemView.findViewById(R.id.groupMembers)
            val switchGroupActive: Switch = itemView.findViewById(R.id.switchGroupActive)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_group, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            groups?.get(position)?.let { group ->
                holder.title.text = group.name

                holder.editGroupTextView.setOnClickListener {
                    registrationHelper.addFragment(EditGroupFragment.newInstance(group))
                }

                // The expanded state is stored on the group object itself, so recycled holders
                // show the right state when they are bound again.
                holder.textViewShowMembers.setText(if (group.isOpened)
                    R.string.reg_members else R.string.reg_show_members)
                holder.imageViewArrow.setImageDrawable(requireActivity().resources.getDrawable(
                    if (group.isOpened) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down))

                holder.groupMembers.visibility = if (group.isOpened) View.VISIBLE else View.GONE

                // A contact belongs to the group when its groups list contains the group id as a
                // string, so id 7 matches "7"; the member list is not rebuilt while contacts is
                // null.
                contacts?.let {
                    val contacts = mutableListOf<OneContactResponse>()
                    it.forEach { contact ->
                        if (contact.groups.indexOf(group.id.toString()) >= 0) {
                            contacts.add(contact)
                        }
                    }
                    holder.groupMembers.adapter = GroupContactsAdapter(contacts)
                    holder.groupMembers.layoutManager = LinearLayoutManager(requireContext())
                    // The nested list gets a fixed height of 40 dp per member: 3 members at
                    // density 2.0 give 240 px, and no members give a height of 0.
                    holder.groupMembers.layoutParams.height = dpToPx(40) * contacts.size
                }

                // Toggling updates only this holder's views directly, without notifying the
                // adapter; the flag on the group keeps the state for later binds.
                holder.showMembersLayout.setOnClickListener {
                    group.isOpened = !group.isOpened

                    holder.textViewShowMembers.setText(if (group.isOpened)
                        R.string.reg_members else R.string.reg_show_members)
                    holder.imageViewArrow.setImageDrawable(requireActivity().resources.getDrawable(
                        if (group.isOpened) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down))

                    holder.groupMembers.visibility = if (group.isOpened) View.VISIBLE else View.GONE
                }

                // Detach the listener of a recycled holder before restoring the state
                holder.switchGroupActive.setOnCheckedChangeListener(null)
                // A null active value shows as on, and so does any non-zero number; only 0 shows
                // as off.
                holder.switchGroupActive.isChecked = group.active == null || group.active != 0
                // Set after isChecked, so restoring the state above does not trigger a server
                // update.
                holder.switchGroupActive.setOnCheckedChangeListener { _, isChecked ->
                    group.active = if (isChecked) 1 else 0
                    updateGroupActiveState(group)
                }
            }
        }

        /**
         * Uses the system display metrics and truncates the result: 40 dp at density 2.75 gives
         * 110 px.
         */
        private fun dpToPx(dp: Int): Int {
            val metrics = Resources.getSystem().displayMetrics
            return (dp * metrics.density).toInt()
        }

        override fun getItemCount(): Int {
            return groups?.size ?: 0
        }
    }

    /**
     * Sends the group's name and its active flag as form fields. On success it refreshes the
     * groups list on the main thread; on failure it shows an alert. Progress is hidden after
     * either outcome.
     */
    private fun updateGroupActiveState(group: OneGroupResponse) {
        registrationHelper.showProgress()

        GlobalScope.launch {
            try {
                val form = LinkedMultiValueMap<String, String>()
                form.add("name", group.name)
                // The switch listener has just set active to 1 or 0, so this field is sent as "1"
                // or "0".
                form.add("is_active", group.active.toString())
                val response = serverApiAction.updateGroup(form, group.id)
                if (!response.isSuccess) {
                    registrationHelper.presentAlert(response.flatError())
                } else {
                    requireActivity().runOnUiThread {
                        groupsAdapter?.notifyDataSetChanged()
                    }
                }
            } catch (e: Exception) {
                registrationHelper.presentAlert(e.localizedMessage)
            }
            registrationHelper.hideProgress()
        }
    }
}
