package com.mm.neopanicguard.neopg.zecureregistration

import androidx.fragment.app.Fragment

/**
 * Base of the zecure sign-up prototype's screens. Each step is an activity of its own rather than
 * a fragment, so going back closes the current step (registrationv2's base keeps back for its
 * fragment steps instead).
 */
abstract class BaseRegistrationActivity : com.mm.neopanicguard.neopg.registrationv2.BaseRegistrationActivity() {

    override fun onBack(fragment: Fragment) {
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        finish()
    }
}
