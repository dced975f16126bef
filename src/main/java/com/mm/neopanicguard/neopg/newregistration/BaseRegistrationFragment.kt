package com.mm.neopanicguard.neopg.newregistration

import android.content.Context
import androidx.fragment.app.Fragment

/**
 * Base of the newregistration steps. The host activity (NewRegistrationActivity) is the step's
 * RegistrationHelper, taken when the fragment attaches.
 */
abstract class BaseRegistrationFragment : Fragment() {

    /**
     * The host activity. Set in onAttach; reading it under a host that is not a RegistrationHelper
     * throws.
     */
    lateinit var registrationHelper: RegistrationHelper

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is RegistrationHelper) {
            registrationHelper = context
        }
    }
}
