/*
 * Shows locations shared with the user and keeps the list current by polling the server. Once
 * resumed, a coroutine on the IO dispatcher fetches signals every ten seconds, requests shared
 * events for each signal, and passes the successful ones to the adapter on the main thread. The
 * job is cancelled in onPause and restarted in onResume. The listener gets true when polling
 * starts and false after each load or error.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.api.ServerApiAction
import com.mm.neopanicguard.neopg.api.ServerApiAction_
import com.mm.neopanicguard.neopg.registrationv2.share_location.adapter.EmergencyContactAdapter
import com.mm.neopanicguard.neopg.registrationv2.share_location.model.Signal
import com.mm.neopanicguard.neopg.registrationv2.share_location.model.event.SharedLocation
import com.mm.neopanicguard.neopg.util.RootUrlUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContactsShareLocationFragment : Fragment() {
    /**
     * The single polling coroutine, kept so it can be cancelled on pause and replaced on restart.
     */
    private var job: Job? = null
    var listener : ((Boolean) -> Unit)? = null
    private val adapter: EmergencyContactAdapter by lazy {
        // Each row tap goes to startUserScreen with the tapped SharedLocation.
        EmergencyContactAdapter() { startUserScreen(it) }
    }
    /**
     * Created on first use, which needs an attached fragment because it calls requireContext.
     */
    internal val serverApiAction: ServerApiAction by lazy { ServerApiAction_(this.requireContext()).apply {
        this.setRootUrl(RootUrlUtils(requireContext()).rootUrl)
    } }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contacts_share_location, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initAdapter()
        // On the first resume, job is still null, so onResume does not start a second loop.
        lifecycleScope.launchWhenResumed {
            launchSignalTracker()
        }
    }

    override fun onPause() {
        // This leaves job non-null and cancelled, which is what onResume checks.
        job?.cancel()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Restart polling only if it was stopped in onPause
        if (job?.isCancelled == true) launchSignalTracker()
    }

    private fun initAdapter() {
        // Uses view!!, so this must run only after onCreateView has returned a view.
        view!!.findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(requireContext())
        view!!.findViewById<RecyclerView>(R.id.rv).adapter = adapter
    }

    private fun launchSignalTracker() {
        // Cancels any earlier loop so that only one poller runs.
        job?.cancel()
        listener?.invoke(true)
        job = lifecycleScope.launch(Dispatchers.IO){
            while (true){
                val signals = serverApiAction.signals
                // A failed call shows a dialog and the loop continues, so each failing round opens
                // another dialog.
                if (signals.isSuccess) loadEvents(signals.signals)
                else withContext(Dispatchers.Main){showError(signals.flatError())}
                // DELAY is 10 * 1000 = 10000 ms, counted from the end of each round.
                delay(DELAY)
            }
        }
    }

    internal fun showError(error: String) {
        listener?.invoke(false)
        AlertDialog.Builder(requireContext())
                .setTitle(error)
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }

    private suspend fun loadEvents(signals: ArrayList<Signal>) {
        if (signals.isNotEmpty()) {
            // flatMapMerge runs one getSharedEvents call per signal concurrently, so results
            // arrive in completion order. Failed responses are dropped before setData.
            signals.asFlow().flatMapMerge { signal ->
                flow {
                    emit(serverApiAction.getSharedEvents(signal.data.id))
                }
            }.toList().filter { it.success }.map { it.sharedLocation }
                    .also {
                        withContext(Dispatchers.Main) {
                            adapter.setData(it)
                        }
                    }
        }
        // Runs even when signals is empty, so every successful round ends with false.
        withContext(Dispatchers.Main){listener?.invoke(false)}
    }

    internal fun startUserScreen(data : SharedLocation) {
        val intent = Intent(requireContext(), LiveLocationContactsActivity::class.java).apply {
            this.putExtra("SHARED_LOCATION", data)
        }
        startActivity(intent)
    }

    companion object {
        private const val DELAY: Long = 10 * 1000
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment ContactsShareLocationFragment.
         */
        @JvmStatic
        fun newInstance() =
            ContactsShareLocationFragment()
    }
}
