/*
 * Shows an active location share: it restores the share state from JSON in the default shared
 * preferences and hosts a map child or a contacts child in the details container, picked through a
 * two-button segmented control. While resumed, it counts down the remaining time and pushes it to
 * the map child. When time runs out, it forces the contacts child and hides the control. Stopping
 * from the map child deletes the server event on the IO dispatcher, then, on the main thread,
 * either clears the stored state, calls listener and finishes the activity, or shows the error in
 * a dialog.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.api.ServerApiAction
import com.mm.neopanicguard.neopg.api.ServerApiAction_
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.registrationv2.share_location.model.ShareLocationModel
import com.mm.neopanicguard.neopg.registrationv2.views.SegmentedView
import com.mm.neopanicguard.neopg.util.RootUrlUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.joda.time.DateTime

class ShareLocationDetailsFragment : Fragment() {

    /**
     * Parsed once, on first use. If the key is missing or holds the empty string that stopSharing
     * writes back, a default model is built instead.
     */
    private val model: ShareLocationModel by lazy {
        val json =
            PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getString("SHARE_LOCATION_KEY", "")

        if (json != "") Gson().fromJson(json, ShareLocationModel::class.java)
        else ShareLocationModel()
    }

    /**
     * Built lazily because requireContext only works once the fragment is attached; the root URL
     * is set before any call.
     */
    private val serverApiAction: ServerApiAction by lazy {
        ServerApiAction_(requireContext()).also {
            it.setRootUrl(RootUrlUtils(requireContext()).getRootUrl())
        }
    }
    /**
     * Kept so the countdown can push text only while the shown child is a map child; a contacts
     * child is skipped by the safe cast.
     */
    private var currentFragment: Fragment? = null

    /**
     * Called after a successful stop, just before the activity finishes.
     */
    var listener: (() -> Unit)? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_share_location_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init()

        // Counts down the remaining sharing time, then switches to the contacts view
        lifecycleScope.launchWhenResumed {
            val end = model.startTime + model.duration
            val diff = end - System.currentTimeMillis()
            // The remaining millis are added to midnight so they can be formatted as a clock. For
            // example, 90,000 ms left gives 00:01:30.
            var time = DateTime.now().withTimeAtStartOfDay().plusMillis(diff.toInt())

            // A duration of zero or less means the share never ends. The label then shows the
            // always text, and the child is never switched to contacts.
            if (model.duration <= 0) {
                (currentFragment as? MapShareLocationFragment)?.updateTime(getString(R.string.reg_always))
                return@launchWhenResumed
            }

            // The loop condition rechecks the wall clock each tick, while the shown time simply
            // steps down one second per delay.
            while (end > System.currentTimeMillis()) {
                (currentFragment as? MapShareLocationFragment)?.updateTime(time.toString("HH:mm:ss"))
                delay(1000)
                time = time.minusSeconds(1)
            }

            // Once the share expires, the contacts child replaces the map, and hiding the control
            // stops the user from switching back.
            startFragment(1)
            requireView().findViewById<SegmentedView>(R.id.segmentedView).visibility = View.GONE
        }
    }

    private fun stopSharing() {
        showOverlay()

        // The request runs on the IO dispatcher; every UI change below switches back to Main
        // first.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = serverApiAction.deleteShareLocationEvent(model.eventId)

                withContext(Dispatchers.Main) {
                    hideOverlay()

                    if (response.isSuccess) {
                        // Clearing the key makes the next lazy read of the model fall back to a
                        // default model.
                        PreferenceManager.getDefaultSharedPreferences(requireContext())
                            .edit()
                            .putString("SHARE_LOCATION_KEY", "")
                            .apply()

                        listener?.invoke()
                        requireActivity().finish()
                    } else {
                        AlertDialog.Builder(requireContext())
                            .setTitle(response.flatError())
                            .setPositiveButton(android.R.string.ok, null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                // Any exception hides the overlay and shows its message in a dialog.
                withContext(Dispatchers.Main) {
                    hideOverlay()

                    AlertDialog.Builder(requireContext())
                        .setTitle(e.localizedMessage)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }
        }
    }

    private fun showOverlay() {
        requireView().findViewById<ConstraintLayout>(R.id.viewLoading)?.visibility = View.VISIBLE
        // The title is blanked so no text from an earlier load remains.
        requireView().findViewById<TextView>(R.id.textViewLoadingTitle)?.text = ""
        requireView().findViewById<ImageView>(R.id.imageViewLoading)
            ?.startAnimation(
                AnimationUtils.loadAnimation(
                    requireContext(),
                    R.anim.reg_loading_rotate
                )
            )
    }

    internal fun hideOverlay() {
        requireView().findViewById<ConstraintLayout>(R.id.viewLoading)?.visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.imageViewLoading)?.clearAnimation()
    }

    private fun init() {
        // Leaving this way finishes the activity without stopping the share.
        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            requireActivity().finish()
        }

        requireView().findViewById<SegmentedView>(R.id.segmentedView).setButtons(
            arrayOf(
                Session.context.getString(R.string.reg_you),
                Session.context.getString(R.string.reg_contacts)
            )
        )
        requireView().findViewById<SegmentedView>(R.id.segmentedView)
            .setButtonsBackground(R.drawable.bg_shared_location_btn)

        requireView().findViewById<SegmentedView>(R.id.segmentedView)
            .selectionChangeListener = object : SegmentedView.SelectionChangeListener {
                override fun onSelectionChanged(index: Int) {
                    startFragment(index)
                }
            }

        startFragment(0)
    }

    /**
     * Each call creates a fresh child that replaces the current one, so a child's state is not
     * kept across switches. The map child's callback triggers stopSharing, and the contacts
     * child's boolean toggles the loading overlay.
     */
    private fun startFragment(index: Int) {
        val fragment = if (index == 0) {
            MapShareLocationFragment().also {
                it.listener = { stopSharing() }
            }
        } else {
            ContactsShareLocationFragment.newInstance().also {
                it.listener = {
                    if (it) showOverlay() else hideOverlay()
                }
            }
        }

        currentFragment = fragment

        parentFragmentManager
            .beginTransaction()
            .replace(R.id.details, fragment)
            .commit()
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            ShareLocationDetailsFragment()
    }


}
