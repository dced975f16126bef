/*
 * Shows a two-column grid of device integrations: first the built-in button types listed in the
 * session's enabled buttons, then the devices from a server-fetched configuration. onCreate builds
 * the grid and starts a background fetch that stores the configuration in Session.flespiConfig and
 * then redraws the grid on the UI thread. A broadcast receiver is registered in onStart and
 * unregistered in onStop, and it redraws the grid when an intent with either Flic manager's TAG
 * action arrives. The adapter reads Session and the device managers on every bind, so each redraw
 * shows the current connection state. Tapping a tile opens a settings or connect screen, resets
 * the Flic setup view, or shows a dialog for a configured device.
 */
package com.mm.neopanicguard.neopg.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.delorme.inreachapp.service.InReachManagerPG
import com.google.gson.Gson
import com.lokalise.sdk.LokaliseContextWrapper
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterface
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterfaceImpl
import com.mm.neopanicguard.neopg.api.ServerApiAction_
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.flic.FlicManagerPG
import com.mm.neopanicguard.neopg.flic2.Flic2ManagerPG
import com.mm.neopanicguard.neopg.fragment.dialogs.FlespiDeviceFragment
import com.mm.neopanicguard.neopg.objects.FlespiConfigJsonResponse
import com.mm.neopanicguard.neopg.util.RootUrlUtils
import com.mm.neopanicguard.neopg.util.Utils
import com.mm.neopanicguard.neopg.view.FlicSetupWizardView
import com.vsnmobil.vsnconnect.adapter.ScannedDevice
import com.vsnmobil.vsnconnect.utils.BluetoothStateUtil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BluetoothSetupActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the coroutine that reads it is launched.
     */
    private lateinit var apiAction : ServerApiAction_
    private var activityInterface: ActivityInterface? = null

    /**
     * Ignores the intent's contents and only redraws, because each bind reads connection state
     * from the managers again.
     */
    val connectionListenerReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Utils.adjustFontScale(this)
        setContentView(R.layout.activity_bluetooth_setup)
        supportActionBar?.hide()
        // Two columns fill row by row, so five tiles take three rows.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(this, 2)
        // The adapter keeps the activity itself, which it uses to load resources, start activities
        // and finish this screen.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = ButtonsAdapter(this)

        val subtitle = findViewById<TextView>(R.id.textViewSubtitle)

        // Puts the app name in place of the {brandname} placeholder in the localized text.
        subtitle.text = getString(R.string.below_is_a_list_of_available_device_nintegrations_with_your_zecure_app)
                .replace("{brandname}", getString(R.string.app_name))

        findViewById<Button>(R.id.buttonBack).setOnClickListener {
            finish()
        }

        // The root URL is set before the fetch below runs.
        apiAction =  ServerApiAction_(this)
        apiAction.setRootUrl(RootUrlUtils(this).getRootUrl())

        // Launched in GlobalScope with no dispatcher, so the request runs on Dispatchers.Default,
        // off the main thread, and is not tied to this activity's lifecycle.
        GlobalScope.launch {
            try {

                var response = apiAction.flespiDevices

                // Session.flespiConfig is replaced only on success; otherwise any earlier value is
                // kept and shown.
                if(response.isSuccess) {
                    Session.flespiConfig = response
                    // RecyclerView changes must happen on the main thread, so the redraw is posted
                    // there.
                    runOnUiThread {
                        findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                    }
                }

            } catch (e: Exception) {
                // Any failure is printed and swallowed, and the grid keeps the tiles it already
                // has.
                print(e)
            }
        }

        activityInterface = ActivityInterfaceImpl(this, Utils.locationService)
    }

    /**
     * Wraps the base context so string lookups in this activity, and in the adapter through it, go
     * through Lokalise.
     */
    override fun attachBaseContext(newBase: Context?) {
        // The !! throws if the system passes a null context.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onStart() {
        super.onStart()

        // Listens for the two actions that equal the TAG constants of the two Flic managers.
        IntentFilter().apply {
            addAction(Flic2ManagerPG.TAG)
            addAction(FlicManagerPG.TAG)
        }.also {
            // Paired with the unregister in onStop, so each start has exactly one registration;
            // unregistering a receiver that is not registered throws.
            registerReceiver(connectionListenerReceiver, it)
        }

        // The receiver was off while the activity was stopped, so this catches connection changes
        // missed in that time.
        findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // Also redraws when focus returns without the activity having stopped.
        findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(connectionListenerReceiver)
    }

    /**
     * Positions below the enabled-button count are built-in types; later positions are configured
     * devices. With 3 enabled buttons and 2 devices, the count is 5 and position 4 maps to device
     * index 1.
     */
    class ButtonsAdapter(val context: BluetoothSetupActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Holds the child views of one bluetooth_info_button tile so binding doesn't look them up
         * again.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val icon : ImageView = view.findViewById(R.id.imageViewIcon)
            val title : TextView =  view.findViewById(R.id.textViewTitle)
            val subtitle : TextView =  view.findViewById(R.id.textViewSubtitle)
            val settingsIcon : ImageView = view.findViewById(R.id.imageViewSettings)
        }

        /**
         * There is only one view type, so every tile uses the same layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(
                LayoutInflater.from(context).inflate(R.layout.bluetooth_info_button,parent, false)
            )
        }

        override fun getItemCount(): Int {
            // Counts 0 devices when the configuration hasn't been fetched or any part of it is
            // null.
            val count = Session.flespiConfig?.data?.values?.size ?: 0
            return Session.getInstance().enabledButtons.size + count
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val enabledButtonsSize = Session.getInstance().enabledButtons.size

            if(position < enabledButtonsSize) {
                // A type not listed here matches the empty else and leaves the tile's views as
                // they were.
                when(Session.getInstance().enabledButtons[position]) {
                    Session.ButtonTypes.vsn -> {
                        with(holder as ViewHolder) {
                            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.panic_button))
                            title.text = title.context.getString(R.string.bluetooth_panic_button)

                            // The paired device is stored as JSON in a private preferences file
                            // under the key below.
                            val preferences = context.getSharedPreferences("com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_PREF", Context.MODE_PRIVATE)
                            var connectedDevice : ScannedDevice? = null
                            var connected = false

                            if (preferences.contains("com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_EXTRA")) {
                                val data =  preferences.getString("com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_EXTRA", "") // previously paired device
                                connectedDevice = Gson().fromJson(data, ScannedDevice::class.java)
                                // The connection is checked only when a paired entry exists;
                                // otherwise connected stays false.
                                connected = BluetoothStateUtil.checkConnectionState(context, connectedDevice?.deviceMac)
                            }

                            // Three states: paired and connected, paired but not connected, and
                            // not paired.
                            if(connectedDevice != null) {
                                subtitle.text = if(connected) context.getString(R.string.bluetooth_connected_status) else context.getString(R.string.bluetooth_not_connected_status)
                            } else {
                                subtitle.text = context.getString(R.string.bluetooth_not_paired)
                            }

                            // The settings icon shows only while connected.
                            settingsIcon.visibility = if(connected) View.VISIBLE else View.GONE

                            // The background is green when connected and gray otherwise, the same
                            // rule every built-in tile uses.
                            itemView.background = if(connected) {
                                ContextCompat.getDrawable(context, R.drawable.bluetooth_info_button_background_green)
                            } else {
                                ContextCompat.getDrawable(context, R.drawable.bluetooth_info_button_background_gray)
                            }

                            // The listener captures connected and connectedDevice as they were at
                            // bind time. Any paired device opens settings, otherwise the wizard
                            // opens, and either way this screen finishes.
                            itemView.setOnClickListener {
                                if (connected || connectedDevice != null) {
                                    context.startActivity(Intent(context, PanicButtonSettingsActivity_::class.java))
                                } else {
                                    context.startActivity(Intent(context, BluetoothConnectWizardActivity_::class.java))
                                }
                                context.finish()
                            }
                        }
                    }
                    Session.ButtonTypes.flic -> {
                        with(holder as ViewHolder) {
                            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.flic_icon))
                            title.text = "Flic Button"
                            // Being connected and having a known button are read separately, so a
                            // known button can show "not connected".
                            val isConnected = FlicManagerPG.isConnected()
                            if(FlicManagerPG.hasConnectedButton()) {
                                subtitle.text = if(isConnected) context.getString(R.string.bluetooth_connected_status) else context.getString(R.string.bluetooth_not_connected_status)
                            } else {
                                subtitle.text = context.getString(R.string.bluetooth_not_paired)
                            }

                            settingsIcon.visibility = if(isConnected) View.VISIBLE else View.GONE

                            itemView.background = if(isConnected) {
                                ContextCompat.getDrawable(context, R.drawable.bluetooth_info_button_background_green)
                            } else {
                                ContextCompat.getDrawable(context, R.drawable.bluetooth_info_button_background_gray)
                            }

                            itemView.setOnClickListener {
                                // Same choice as the panic button: a known button opens settings
                                // even when it is not connected.
                                if (isConnected || FlicManagerPG.hasConnectedButton()) {
                                    context.startActivity(Intent(context, PanicButtonSettingsActivity_::class.java))
                                } else {
                                    context.startActivity(Intent(context, FlicConnectWizartActivity::class.java))
                                }
                                context.finish()
                            }
                        }
                    }
                    Session.ButtonTypes.flic2 -> {
                        with(holder as ViewHolder) {
                            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.flic_icon))
                            title.text = "Flic2 Button"
                            // Read once per bind; the tap handler below uses this captured value.
                            val isConnected = Flic2ManagerPG.isConnected
                            if(Flic2ManagerPG.hasConnectedButton()) {
                                subtitle.text = if(isConnected) context.getString(R.string.bluetooth_connected_status) else context.getString(R.string.bluetooth_not_connected_status)
                            } else {
                                subtitle.text = context.getString(R.string.bluetooth_not_paired)
                            }

                            settingsIcon.visibility = if(isConnected) View.VISIBLE else View.GONE

                            // The battery icon reuses the settings icon view, so it is shown only
                            // when isConnected is true.
                            val connectedButton = Flic2ManagerPG.connectedButton
                            if(connectedButton != null) {
                                val level = connectedButton.lastKnownBatteryLevel

                                // The ranges cover 0 to 100; a value outside them, such as -1,
                                // matches nothing and leaves the icon's previous image.
                                when(level.estimatedPercentage) {
                                    in 0..25 -> {
                                        settingsIcon.setImageDrawable(context.getDrawable(R.drawable.ic_bluetooth_battery_0_25))
                                    }
                                    in 26..50 -> {
                                        settingsIcon.setImageDrawable(context.getDrawable(R.drawable.ic_bluetooth_battery_26_50))
                                    }
                                    in 51..75 -> {
                                        settingsIcon.setImageDrawable(context.getDrawable(R.drawable.ic_bluetooth_battery_51_75))
                                    }
                                    in 76..100 -> {
                                        settingsIcon.setImageDrawable(context.getDrawable(R.drawable.ic_bluetooth_battery_76_100))
                                    }
                                }
                            }

                            itemView.background = if(isConnected) {
                                ContextCompat.getDrawable(context, R.drawable.bluetooth_info_button_background_green)
                            } else {
                                ContextCompat.getDrawable(context, R.drawable.bluetooth_info_button_background_gray)
                            }

                            // Unlike the other tiles, this tap doesn't finish the activity.
                            itemView.setOnClickListener {
                                val activity = context

                                if (isConnected || Flic2ManagerPG.hasConnectedButton()) {
                                    val intent = Intent(activity, FlicButtonPropertyActivity::class.java)
                                    // Passes the flic2 type value under the "ButtonType" extra so
                                    // the property screen knows which kind of button it has.
                                    intent.putExtra("ButtonType", Session.ButtonTypes.flic2.value)
                                    activity.startActivity(intent)
                                } else {
                                    // With no known button, this resets the setup view inside this
                                    // activity's layout instead of leaving the screen.
                                    activity.findViewById<FlicSetupWizardView>(R.id.flicSetupWizardView).reset()
                                }

                            }
                        }
                    }
                    Session.ButtonTypes.inreach -> {
                        with(holder as ViewHolder) {
                            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.product_inreach_se))
                            title.text = "Garmin InReach Device"
                            // The subtitle shows connected or a connect prompt; it doesn't tell
                            // paired from not paired.
                            val isConnected = InReachManagerPG.isConnected()

                            if(isConnected) {
                                subtitle.text = context.getString(R.string.bluetooth_connected_status)
                            } else {
                                subtitle.text =  context.getString(R.string.menu_connect)
                            }

                            settingsIcon.visibility = if(isConnected) View.VISIBLE else View.GONE

                            itemView.background = if(isConnected) {
                                ContextCompat.getDrawable(context, R.drawable.bluetooth_info_button_background_green)
                            } else {
                                ContextCompat.getDrawable(context, R.drawable.bluetooth_info_button_background_gray)
                            }

                            itemView.setOnClickListener {
                                // Always opens the connect wizard, whatever the connection state,
                                // then finishes this screen.
                                context.startActivity(Intent(context, InReachConnectWizartActivity::class.java))
                                context.finish()
                            }
                        }
                    }
                    else -> {}
                }
            } else {

                with(holder as ViewHolder) {
                    // Turns the grid position into a device index by subtracting the number of
                    // built-in tiles.
                    val index = position - Session.getInstance().enabledButtons.size
                    // Indexes the map's values in iteration order; the !! throws if the
                    // configuration or its data is null at bind time.
                    val device : FlespiConfigJsonResponse.Device = Session.flespiConfig?.data?.values?.toList()?.get(index)!!

                    // Glide loads the device image from its image field into the icon without
                    // blocking the bind.
                    Glide.with(icon.context)
                        .load(device.image)
                        .into(icon)

                    title.text = device.name
                    subtitle.text = device.description
                    // Configured devices never show the settings icon and always use the gray
                    // background.
                    settingsIcon.visibility = View.GONE

                    itemView.background = ContextCompat.getDrawable(context, R.drawable.bluetooth_info_button_background_gray)

                    itemView.setOnClickListener {
                        // The dialog gets only the device index, not the device object.
                        val dialog = FlespiDeviceFragment.newInstance(index)
                        dialog.show(context.supportFragmentManager, "")
                    }
                }
            }
        }
    }

}
