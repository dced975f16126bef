package com.mm.neopanicguard.neopg.registrationv2.updatelogindetails

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.registrationv2.BaseRegistrationActivity
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment
import com.mm.neopanicguard.neopg.registrationv2.updatelogindetails.fragments.UpdateLogInDetailsFragment

/**
 * Change login details, for a logged-in user (side menu, or the prompt after a login that asks for
 * a new password or PIN). It opens on the choice of what to change (UpdateLogInDetailsFragment);
 * each change is a step added over it, and a saved change closes the activity.
 */
class UpdateLoginDetailsActivity : BaseRegistrationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_login_details)
        supportActionBar?.hide()

        // The choice screen is the root: it is not on the back stack, so back from it closes.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, UpdateLogInDetailsFragment.newInstance())
                .commit()
        }

        // The step uncovered by a pop re-reads its state.
        supportFragmentManager.addOnBackStackChangedListener {
            val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (fragment is BaseRegistrationFragment) {
                fragment.reload()
            }
        }
    }

    /**
     * Back from the choice screen closes the activity; back from a change step returns to the
     * screen below it.
     */
    override fun onBack(fragment: Fragment) {
        if (fragment is UpdateLogInDetailsFragment || supportFragmentManager.backStackEntryCount == 0) {
            finish()
        } else {
            supportFragmentManager.popBackStackImmediate()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        if (fragment != null) {
            onBack(fragment)
        } else {
            finish()
        }
    }
}
