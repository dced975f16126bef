/*
 * Shows one contact's live-location share: a header with name, avatar, SMS and call buttons, plus
 * three tabs whose fragments are swapped into a single container. The SharedLocation arrives as an
 * intent extra and is held in sharedLocationLiveData, and every new value redraws the header.
 * While the activity is resumed, a coroutine polls the server every ten seconds for signals,
 * fetches each signal's shared events concurrently and posts the one whose id matches the current
 * share. The activity finishes when the server returns no signals or no matching share, and a
 * failed poll shows an alert dialog.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.lokalise.sdk.LokaliseResources
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterface
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterfaceImpl
import com.mm.neopanicguard.neopg.api.ServerApiAction
import com.mm.neopanicguard.neopg.api.ServerApiAction_
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.registrationv2.share_location.emergency.EmergencyContactInfoFragment
import com.mm.neopanicguard.neopg.registrationv2.share_location.emergency.EmergencyContactMapFragment
import com.mm.neopanicguard.neopg.registrationv2.share_location.emergency.UserDetailsFragment
import com.mm.neopanicguard.neopg.registrationv2.share_location.model.Signal
import com.mm.neopanicguard.neopg.registrationv2.share_location.model.event.SharedLocation
import com.mm.neopanicguard.neopg.registrationv2.share_location.model.event.User
import com.mm.neopanicguard.neopg.util.RootUrlUtils
import com.mm.neopanicguard.neopg.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LiveLocationContactsActivity : AppCompatActivity() {

    private var activityInterface: ActivityInterface? = null
    /**
     * Holds the polling coroutine. It is cancelled on pause and before each restart, so only one
     * poller runs at a time.
     */
    private var job: Job? = null

    /**
     * Holds the share being shown. It is set from the intent in onCreate and replaced on the main
     * thread by loadEvents.
     */
    val sharedLocationLiveData = MutableLiveData<SharedLocation>()

    /**
     * These getters call findViewById on every access instead of caching, so they only work after
     * setContentView in onCreate.
     */
    private val tabLayout get() = findViewById<TabLayout>(R.id.tabLayout)
    private val avatar get() = findViewById<ImageView>(R.id.avatar)
    private val tvName get() = findViewById<TextView>(R.id.tvName)
    private val tvTitleName get() = findViewById<TextView>(R.id.tvTitleName)
    private val btnSms get() = findViewById<View>(R.id.btnSms)
    private val btnPhone get() = findViewById<View>(R.id.btnPhone)
    private val buttonBack get() = findViewById<View>(R.id.buttonBack)

    /**
     * Built on first use and pointed at the root URL from RootUrlUtils.
     */
    internal val serverApiAction: ServerApiAction by lazy {
        ServerApiAction_(this).also {
            it.setRootUrl(RootUrlUtils(this).rootUrl)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency_contact)
        // The alert overlay needs the running location service.
        Utils.locationService?.let { activityInterface = ActivityInterfaceImpl(this, it) }
        window.statusBarColor = ContextCompat.getColor(this, R.color.bt_redcolor)

        // If the extra is absent the value is null: updateDate shows blank names and the
        // placeholder avatar, and myId becomes -1, so unless some share has id -1 the first poll
        // finishes the activity.
        sharedLocationLiveData.value = intent.getParcelableExtra("SHARED_LOCATION")
        sharedLocationLiveData.observe(this) {
            updateDate(it)
        }
        initTabs()
        initListeners()
        // The tab listener is added after the tabs, so the automatic selection of tab 0 fires no
        // callback; this call shows its fragment directly.
        startFragment(0)
    }

    override fun onResume() {
        super.onResume()
        // Cancels any leftover job first so repeated resumes never stack pollers.
        job?.cancel()
        startUpdater()
    }

    override fun onPause() {
        job?.cancel()
        super.onPause()
    }

    @Suppress("DeferredResultUnused")
    private fun startUpdater() {
        // The server calls are made synchronously here, so the loop runs on IO. It waits one DELAY
        // before the first poll because the intent already supplied the initial data.
        job = lifecycleScope.launch(Dispatchers.IO) {
            delay(DELAY)
            // The loop only stops through cancellation, which takes effect at a delay or when the
            // lifecycle scope ends.
            while (true) {
                val response = serverApiAction.signals

                if (response.isSuccess) {
                    loadEvents(response.signals)
                } else {
                    withContext(Dispatchers.Main) {
                        // An error is shown as the dialog title and polling carries on.
                        showError(response.flatError())
                    }
                }
                delay(DELAY)
            }
        }
    }

    private suspend fun loadEvents(signals: ArrayList<Signal>) {
        // No signals means nothing is shared any more, so the screen closes.
        if (signals.isEmpty()) {
            withContext(Dispatchers.Main) {
                finish()
            }
            return
        }

        val myId = sharedLocationLiveData.value?.id ?: -1

        // flatMapMerge runs the getSharedEvents calls concurrently, so results may come back out
        // of signal order, and toList waits for all of them. Example: three signals, one failed
        // response, and successes with ids 5 and 7; with myId 7, share 7 is posted.
        val list = signals.asFlow().flatMapMerge {
            flow {
                emit(serverApiAction.getSharedEvents(it.data.id))
            }
        }.toList().filter { it.success }.map {
            it.sharedLocation
        }.firstOrNull { it.id == myId }

        withContext(Dispatchers.Main) {
            // If no successful response carries the current id, the activity closes.
            list?.let { sharedLocationLiveData.value = it } ?: finish()
        }
    }

    internal fun showError(error: String) {
        AlertDialog.Builder(this)
            .setTitle(error)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Strings come from the LokaliseResources of Session.context. The order of the tabs fixes
     * positions 0 to 2 used by startFragment.
     */
    private fun initTabs() = (Session.context.resources as LokaliseResources).run {
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.map)))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.info)))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.user_details)))

    }

    /**
     * Runs on every LiveData change and rebinds the buttons, so they capture the latest user's
     * number.
     */
    private fun updateDate(sharedLocation: SharedLocation?) = (Session.context.resources as LokaliseResources).run {
        initButtons(sharedLocation?.event?.user)
        Glide.with(this@LiveLocationContactsActivity)
            .load(sharedLocation?.event?.user?.avatar)
            .error(R.drawable.ic_placeholder_circle)
            .placeholder(R.drawable.ic_placeholder_circle)
            .into(avatar)
        // Missing names become empty strings, so with no user the text is a single space.
        tvName.text = "${sharedLocation?.event?.user?.firstname ?: ""} ${sharedLocation?.event?.user?.lastname ?: ""}"
        // The {user} placeholder in the template is replaced with the first name, or removed if it
        // is missing.
        tvTitleName.text = getString(R.string.reg_is_sharing_their_live_location).replace("{user}",
            sharedLocation?.event?.user?.firstname ?: "")
    }

    private fun initButtons(user: User?) {
        btnSms.setOnClickListener {
            startIntent(Intent.ACTION_SENDTO, "smsto:${user?.mobile_number}")
        }
        btnPhone.setOnClickListener {
            startIntent(Intent.ACTION_DIAL, "tel:${user?.mobile_number}")
        }
    }

    private fun initListeners() {
        buttonBack.setOnClickListener {
            finish()
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let { startFragment(it.position) }

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
    }

    /**
     * Uses replace, so the container only ever holds one fragment, and each tab switch creates a
     * fresh instance.
     */
    private fun startFragment(position: Int) {

        val fm = supportFragmentManager

        val ft: FragmentTransaction = fm.beginTransaction()

        val fragment: Fragment =
            when (position) {
                0 -> EmergencyContactMapFragment.newInstance()
                1 -> EmergencyContactInfoFragment.newInstance()
                2 -> UserDetailsFragment.newInstance()
                else -> throw Exception("position can't be bigger than 2")
            }

        ft.replace(R.id.container, fragment)
        ft.commit()
    }

    private fun startIntent(action: String, param: String) {

        // If no app handles the intent, the error is only logged and the user sees nothing.
        try {
            Intent(action, Uri.parse(param)).also {
                startActivity(it)
            }
        } catch (e: ActivityNotFoundException) {
            Log.d("EmergencyContact", "startIntent: error = ${e.localizedMessage}")
        }
    }

    companion object {
        /**
         * Milliseconds between polls, ten seconds, also waited before the first poll.
         */
        private const val DELAY: Long = 10000
    }


}
