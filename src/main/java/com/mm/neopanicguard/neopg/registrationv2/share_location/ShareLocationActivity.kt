/*
 * Hosts ShareLocationFragment in the contacts container layout, with strings localised through a
 * Lokalise context wrapper. A back press pops the fragment back stack and finishes the activity
 * only once the stack is empty. onBack pops one entry, whichever fragment asks. The alert
 * interface is built only when Utils.locationService is present and otherwise stays null.
 */
package com.mm.neopanicguard.neopg.registrationv2.share_location

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.lokalise.sdk.LokaliseContextWrapper
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterface
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterfaceImpl
import com.mm.neopanicguard.neopg.registrationv2.BaseRegistrationActivity
import com.mm.neopanicguard.neopg.service.LocationService
import com.mm.neopanicguard.neopg.util.Utils

class ShareLocationActivity: BaseRegistrationActivity() {

    private var activityInterface: ActivityInterface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_contacts2)

        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.fragment_container,
                    ShareLocationFragment.newInstance() as Fragment
                ).commit()
        }

        // The alert overlay needs the running location service.
        Utils.locationService?.let { activityInterface = ActivityInterfaceImpl(this as AppCompatActivity, it) }
    }

    override fun attachBaseContext(newBase: Context?) {
        // newBase!! throws if the framework passes null.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount == 0) {
            finish()
        } else {
            supportFragmentManager.popBackStackImmediate()
        }
    }

    override fun onBack(fragment: Fragment) {
        supportFragmentManager.popBackStackImmediate()
    }
}
