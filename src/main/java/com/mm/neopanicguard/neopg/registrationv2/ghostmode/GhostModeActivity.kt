/*
 * Shows a prompt that offers to switch ghost mode on. The turn-on button sets the flag on
 * GhostModePresenter, records in Storage that ghost mode was enabled at login, and closes the
 * screen. Cancel only closes it. The checkbox writes the "don't show again" choice through the
 * presenter as soon as it is toggled.
 */
package com.mm.neopanicguard.neopg.registrationv2.ghostmode

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import com.lokalise.sdk.LokaliseContextWrapper
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.Storage
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterface
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterfaceImpl
import com.mm.neopanicguard.neopg.service.LocationService
import com.mm.neopanicguard.neopg.util.Utils

class GhostModeActivity : AppCompatActivity() {

    private lateinit var activityInterface: ActivityInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so the layout is inflated after the font scale has been
        // adjusted.
        Utils.adjustFontScale(this)
        setContentView(R.layout.activity_ghost_mode)

        val locationService: LocationService = Utils.locationService
        activityInterface = ActivityInterfaceImpl(this, locationService)

        findViewById<Button>(R.id.turnOnButton).setOnClickListener {
            // The presenter keeps this true only when the session settings allow ghost mode, but
            // the Storage flag below is written true in every case.
            GhostModePresenter.enabled = true
            Storage
                .getInstance(applicationContext)
                .setGhostModeEnabledOnLogin(true)
            finish()
        }
        findViewById<Button>(R.id.cancelButton).setOnClickListener { finish() }
        // Each toggle is persisted at once by the presenter's setter, so the last state the user
        // leaves is the one stored.
        findViewById<CheckBox>(R.id.dontShowAgainCB)
            .setOnCheckedChangeListener { _, checked ->
                GhostModePresenter.doNotShowHintAgain = checked
            }
    }

    override fun attachBaseContext(newBase: Context?) {
        // The `!!` throws if the framework passes null; the Lokalise wrapper supplies the
        // localized resources for this screen.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }
}
