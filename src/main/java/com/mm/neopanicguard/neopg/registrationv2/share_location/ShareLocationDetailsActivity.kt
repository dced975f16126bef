/*
 * Hosts ShareLocationDetailsFragment in the same container layout as the sharing screen, with
 * Lokalise-wrapped resources. The alert interface is built only when Utils.locationService exists.
 * Back handling matches the sharing screen: onBackPressed finishes when the back stack is empty
 * and pops otherwise, while onBack pops one entry whichever fragment calls it.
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

class ShareLocationDetailsActivity: BaseRegistrationActivity() {

    private var activityInterface: ActivityInterface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_contacts2)

        // The alert overlay needs the running location service.
        Utils.locationService?.let { activityInterface = ActivityInterfaceImpl(this as AppCompatActivity, it) }

        // Restored instances skip this because the fragment manager re-adds the saved fragment,
        // and adding it here too would duplicate it.
        if (savedInstanceState == null) {
            val fragment: Fragment = ShareLocationDetailsFragment.newInstance() as Fragment

            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.fragment_container,
                    fragment
                ).commit()
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }

    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount == 0) {
            finish()
        } else {
            supportFragmentManager.popBackStackImmediate()
        }
    }

    /**
     * The fragment argument is not used. With an empty back stack this pops nothing and leaves the
     * activity open.
     */
    override fun onBack(fragment: Fragment) {
        supportFragmentManager.popBackStackImmediate()
    }
}
