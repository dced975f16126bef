/*
 * Shown when a subscription has ended, and it offers two ways out. Upgrade opens
 * RegistrationActivity in manage-subscription mode and closes this screen. The close icon and the
 * back button both log out and finish.
 */
package com.mm.neopanicguard.neopg.newregistration.freemium

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterface
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterfaceImpl
import com.mm.neopanicguard.neopg.registrationv2.registration.RegistrationActivity
import com.mm.neopanicguard.neopg.util.Utils
import android.content.Intent

class SubscriptionExpiredActivity : AppCompatActivity() {

    private var activityInterface: ActivityInterface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Utils.adjustFontScale(this)
        setContentView(R.layout.activity_subscription_expired)
        supportActionBar?.hide()
        activityInterface = ActivityInterfaceImpl(this, Utils.locationService)

        findViewById<AppCompatButton>(R.id.btnUpgrade).setOnClickListener {
            val intent = Intent(this, RegistrationActivity::class.java)
            intent.putExtra(RegistrationActivity.MANAGE_SUBSCRIPTION_MODE, true)
            startActivity(intent)
            // Finishing removes this screen from the back stack, so leaving registration does not
            // return here.
            finish()
        }
        findViewById<ImageView>(R.id.imageClose).setOnClickListener {
            Utils.logout(false, this)
            finish()
        }
    }

    /**
     * Back is overridden so the user cannot go back past this screen without being logged out.
     */
    override fun onBackPressed() {
        Utils.logout(false, this)
        finish()
    }
}
