/*
 * Shows the settings screen for a paired panic button, either Flic or Flic 2, chosen by the int
 * extra "ButtonType", which defaults to Flic 2 when absent. Each row's click handler reads that
 * extra again. How it works opens a web view with the same type, product info opens the dialog for
 * that type, find my button works only for Flic, and unpair calls the matching manager and closes
 * the screen. For Flic 2, onCreate reads Flic2ManagerPG.connectedButton once to fill in the
 * header, connection state and battery, so these values do not refresh while the screen stays
 * open.
 */
package com.mm.neopanicguard.neopg.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.lokalise.sdk.LokaliseContextWrapper
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterface
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterfaceImpl
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.flic.FlicManagerPG
import com.mm.neopanicguard.neopg.flic.FlicProductInfoDialog
import com.mm.neopanicguard.neopg.flic2.Flic2ManagerPG
import com.mm.neopanicguard.neopg.flic2.Flic2ProductInfoDialog
import com.mm.neopanicguard.neopg.fragment.dialogs.FindPanicButtonDialog
import com.mm.neopanicguard.neopg.util.Utils
import io.flic.flic2libandroid.Flic2Button

class FlicButtonPropertyActivity : AppCompatActivity() {

    private var activityInterface: ActivityInterface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.adjustFontScale(this)
        setContentView(R.layout.activity_flic_button_property)

        supportActionBar?.hide()

        activityInterface = ActivityInterfaceImpl(this, Utils.locationService)

        findViewById<Button>(R.id.buttonBack).setOnClickListener {
            finish()
        }

        findViewById<ConstraintLayout>(R.id.constraintLayoutHowItWorks).setOnClickListener {
            val nextIntent = Intent(this, HowItWorksWebViewActivity_::class.java)
            // The type, or the Flic 2 default, is passed on so the web view shows content for the
            // same button.
            val value = intent.getIntExtra("ButtonType", Session.ButtonTypes.flic2.value)
            nextIntent.putExtra("ButtonType",  value)
            startActivity(nextIntent)
        }

        findViewById<ConstraintLayout>(R.id.constraintLayoutProductInfo).setOnClickListener {
            val value = intent.getIntExtra("ButtonType", Session.ButtonTypes.flic2.value)
            // A type that is neither Flic 2 nor Flic opens no dialog.
            if (value == Session.ButtonTypes.flic2.value) {
                Flic2ProductInfoDialog().show(supportFragmentManager, "BluetoothInfoDialog")
            } else if (value == Session.ButtonTypes.flic.value) {
                FlicProductInfoDialog().show(supportFragmentManager, "BluetoothInfoDialog")
            }
        }

        findViewById<ConstraintLayout>(R.id.constraintLayoutFindMyButton).setOnClickListener {
            val value = intent.getIntExtra("ButtonType", Session.ButtonTypes.flic2.value)
            // Only a first-generation Flic gets the find dialog followed by
            // FlicManagerPG.startFindButton. For Flic 2 the row is hidden further down.
            if (value == Session.ButtonTypes.flic.value) {
                val dialog = FindPanicButtonDialog()
                dialog.show(supportFragmentManager, "FindPanicButtonDialog")
                FlicManagerPG.startFindButton()

            }
        }

        // Unpairing goes through the manager of the button type, as the other rows pick theirs.
        findViewById<TextView>(R.id.textViewUnpair).setOnClickListener {
            // Any value other than Flic, including a missing extra, unpairs through
            // Flic2ManagerPG. The screen closes after unpairing either way.
            if (intent.getIntExtra("ButtonType", Session.ButtonTypes.flic2.value) == Session.ButtonTypes.flic.value) {
                FlicManagerPG.unpair()
            } else {
                Flic2ManagerPG.unpair()
            }
            finish()

        }

        val value = intent.getIntExtra("ButtonType", Session.ButtonTypes.flic2.value)
        if (value == Session.ButtonTypes.flic2.value) {

            // Stays false when there is no connected button or it is not CONNECTED_READY; the
            // status then reads not connected and the battery row is hidden.
            var isConnect = false
            Flic2ManagerPG.connectedButton?.let { button ->
                isConnect = (button.connectionState == Flic2Button.CONNECTION_STATE_CONNECTED_READY)
            }


            findViewById<TextView>(R.id.textViewHeader).text = "Flic 2 button"
            findViewById<ConstraintLayout>(R.id.constraintLayoutFindMyButton).visibility = View.GONE

            findViewById<TextView>(R.id.textViewButtonConnectionState).text = if (isConnect) {
                getString(R.string.bluetooth_connected_status)
            } else {
                getString(R.string.bluetooth_not_connected_status)
            }

            findViewById<LinearLayout>(R.id.linearLayoutBatteryLevelRoot).visibility = if (isConnect) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // The battery icon and text are still set when the button is not ready, but the row is
            // hidden then. For example, 60 falls in 51 to 75 and shows that icon with "60%
            // battery". A value outside 0 to 100 keeps the layout's default image but still sets
            // the text.
            Flic2ManagerPG.connectedButton?.let { button ->
                val estimatedPercentage = button.lastKnownBatteryLevel.estimatedPercentage
                if (estimatedPercentage >= 0 && estimatedPercentage <= 25) {
                    findViewById<ImageView>(R.id.imageViewBatteryLevel).setImageDrawable(getDrawable(R.drawable.ic_bluetooth_battery_0_25))
                } else if (26 <= estimatedPercentage && estimatedPercentage <= 50) {
                    findViewById<ImageView>(R.id.imageViewBatteryLevel).setImageDrawable(getDrawable(R.drawable.ic_bluetooth_battery_26_50))
                } else if (51 <= estimatedPercentage && estimatedPercentage <= 75) {
                    findViewById<ImageView>(R.id.imageViewBatteryLevel).setImageDrawable(getDrawable(R.drawable.ic_bluetooth_battery_51_75))
                } else if (76 <= estimatedPercentage && estimatedPercentage <= 100) {
                    findViewById<ImageView>(R.id.imageViewBatteryLevel).setImageDrawable(getDrawable(R.drawable.ic_bluetooth_battery_76_100))
                }

                findViewById<TextView>(R.id.textViewBatteryLevel).text = "${button.lastKnownBatteryLevel.estimatedPercentage}% battery"
            }
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context with Lokalise before any resources load; a null base context
        // throws at the !!.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }
}
