/*
 * Loads the user's contacts and groups from the server, shows them in two switchable lists, lets
 * the user pick a sharing duration and returns the chosen contacts to the calling activity as its
 * result. When the view is created, init wires the selectors, lists and buttons first, then reload
 * fetches both lists on the IO dispatcher and fills the adapters on the main thread. After a short
 * delay the first contact row is registered with the shared TutorialPresenter. On submit, the
 * group selections are merged into the contacts, and the activity finishes with RESULT_OK and a
 * ContactsWrapper extra.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location

import android.app.Activity
import android.content.Intent
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.api.ServerApiAction
import com.mm.neopanicguard.neopg.api.ServerApiAction_
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment
import com.mm.neopanicguard.neopg.registrationv2.share_location.adapter.ContactAdapter
import com.mm.neopanicguard.neopg.registrationv2.share_location.adapter.GroupAdapter
import com.mm.neopanicguard.neopg.registrationv2.share_location.model.ContactsWrapper
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialAppScreen
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialPresenter
import com.mm.neopanicguard.neopg.registrationv2.views.SegmentedView
import com.mm.neopanicguard.neopg.util.RootUrlUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShareLocationFragment : BaseRegistrationFragment(), TutorialAppScreen {

    private val groupAdapter by lazy {
        GroupAdapter()
    }
    private val contactAdapter by lazy {
        ContactAdapter()
    }
    /**
     * Built lazily on first use, which happens inside getContacts; requireContext throws if the
     * fragment is not attached at that moment.
     */
    private val serverApiAction: ServerApiAction by lazy {
        ServerApiAction_(requireContext()).apply {
            setRootUrl(RootUrlUtils(requireContext()).getRootUrl())
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): ShareLocationFragment {
            return ShareLocationFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_share_live_location, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init runs before reload, so both lists already have layout managers and adapters when
        // getContacts fills them.
        init()
        reload()
    }

    override fun reload() {
        super.reload()
        // Each reload fetches both lists again from the server.
        getContacts()
    }

    private fun getContacts() {
        // Progress is hidden again on both the success path and the failure path below.
        registrationHelper.showProgress()
        lifecycleScope.launch(Dispatchers.IO) {
            // The two requests run one after the other on the IO dispatcher; if either throws,
            // nothing is applied and the adapters keep whatever they showed before.
            val (contacts, groups) = try {
                serverApiAction.allContacts.contacts to serverApiAction.allGroups.groups
            } catch (e: Exception) {
                // Adapters and progress UI are touched only on the main thread, so the failure
                // path switches there too before returning.
                withContext(Dispatchers.Main) { registrationHelper.hideProgress() }
                return@launch
            }
            withContext(Dispatchers.Main) {
                contactAdapter.setContacts(contacts)
                groupAdapter.setGroups(groups)
                // The group adapter receives the same contact list that the contact adapter shows.
                groupAdapter.setContacts(contacts)
                registrationHelper.hideProgress()
                // Once the list is laid out, register the first contact row with the tutorial overlay
                view?.postDelayed({
                    // The view can be destroyed during the 200 ms delay; in that case the tutorial
                    // setup is skipped.
                    val root = view ?: return@postDelayed
                    // getChildAt(0) is null when no contact row has been laid out, for example
                    // with an empty list; then no rect is added, but the tutorial view is still
                    // set.
                    val listItem = root.findViewById<RecyclerView>(R.id.rvContacts).getChildAt(0)
                    if (listItem != null) {
                        val itemPosition = IntArray(2)
                        listItem.getLocationOnScreen(itemPosition)
                        // Screen coordinates, e.g. a row at (0, 300) sized 1080×160 gives RectF(0,
                        // 300, 1080, 460).
                        val itemBounds = RectF(
                            itemPosition[0].toFloat(),
                            itemPosition[1].toFloat(),
                            (itemPosition[0] + listItem.width).toFloat(),
                            (itemPosition[1] + listItem.height).toFloat()
                        )
                        TutorialPresenter.instance.addRect(TutorialPresenter.RectType.liveLocationContact, itemBounds)
                    }

                    TutorialPresenter.instance.setTutorialView(root.findViewById(R.id.tutorialView), this@ShareLocationFragment)
                    TutorialPresenter.instance.appScreen = this@ShareLocationFragment
                }, 200)
            }
        }
    }

    private fun init() {
        setupSelectors()
        initAdapters()
        initListeners()
    }

    private fun initListeners() {
        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            requireActivity().finish()
        }
        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            onSubmitClick()
        }
        // Index 0 shows only the contacts list and index 1 only the groups list; any other index
        // changes nothing.
        requireView().findViewById<SegmentedView>(R.id.segmentedView).selectionChangeListener = object : SegmentedView.SelectionChangeListener {
            override fun onSelectionChanged(selectedIndex: Int) {
                when (selectedIndex) {
                    0 -> {
                        requireView().findViewById<RecyclerView>(R.id.rvContacts).visibility = View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.rvGroups).visibility = View.GONE

                    }
                    1 -> {
                        requireView().findViewById<RecyclerView>(R.id.rvContacts).visibility = View.GONE
                        requireView().findViewById<RecyclerView>(R.id.rvGroups).visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun initAdapters() {
        requireView().findViewById<RecyclerView>(R.id.rvContacts).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.rvGroups).layoutManager = LinearLayoutManager(requireContext())

        requireView().findViewById<RecyclerView>(R.id.rvContacts).adapter = contactAdapter
        requireView().findViewById<RecyclerView>(R.id.rvGroups).adapter = groupAdapter
    }

    private fun setupSelectors() {
        // The three duration buttons are indices 0, 1 and 2, which onSubmitClick maps to intervals
        // and labels.
        requireView().findViewById<SegmentedView>(R.id.durationView).numberOfButtons = 3
        requireView().findViewById<SegmentedView>(R.id.segmentedView).setButtons(
                arrayOf(
                        Session.context.getString(R.string.reg_contacts),
                        Session.context.getString(R.string.reg_groups)
                )
        )
        requireView().findViewById<SegmentedView>(R.id.durationView).setButtons(
                arrayOf(
                        getString(R.string.reg_15_minutes),
                        getString(R.string.reg_1_hour),
                        getString(R.string.reg_always)
                )
        )
    }

    private fun onSubmitClick() {
        // Only the list is new; the contact objects are the adapter's own, so marking them
        // selected below also changes the adapter's data.
        val list = contactAdapter.contacts.toMutableList()
        val groups = groupAdapter.getSelectedGroups().toMutableList()
        // A contact becomes selected if any of its group ids matches a selected group's id, e.g.
        // groups [3, 7] with group 7 chosen. Contacts are never deselected here.
        list.forEach { contact ->
            groups.forEach { group ->
                if (contact.groups.contains(group.id)) {
                    contact.selected = true
                }
            }
        }
        val selectedContacts = list.filter { it.selected }.toMutableList()
        // With nothing selected, submit does nothing and the screen stays open.
        if (selectedContacts.isEmpty()) return
        // Index 0 gives 900000 ms and index 1 gives 3600000 ms; every other index, including
        // "always", gives 0.
        val interval = when (requireView().findViewById<SegmentedView>(R.id.durationView).selectedIndex) {
            0 -> 15 * 60 * 1000L
            1 -> 60 * 60 * 1000L
            else -> 0L
        }
        // Uses the same index as the interval, so the label always matches the chosen duration.
        val intervalTextId = when (requireView().findViewById<SegmentedView>(R.id.durationView).selectedIndex) {
            0 -> R.string.reg_15_minutes
            1 -> R.string.reg_1_hour
            else -> R.string.reg_always
        }
        val data = Intent()
        // The caller reads the result from the "CONTACTS" extra; selected contacts and groups are
        // placed in ArrayLists.
        data.putExtra("CONTACTS", ContactsWrapper(ArrayList(selectedContacts), ArrayList(groups), interval, intervalTextId))
        requireActivity().setResult(Activity.RESULT_OK, data)
        requireActivity().finish()
    }

    override fun showNextPage() {

    }

}
