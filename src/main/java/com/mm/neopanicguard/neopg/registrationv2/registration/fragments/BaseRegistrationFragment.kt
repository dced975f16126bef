package com.mm.neopanicguard.neopg.registrationv2.registration.fragments

import android.content.Context
import androidx.fragment.app.Fragment
import com.mm.neopanicguard.neopg.registrationv2.IRegistrationHelper

/**
 * Base of the registration, login and settings steps that live in a host's fragment_container.
 * The host activity is the step's IRegistrationHelper (navigation, progress, alerts, login); it is
 * taken when the fragment attaches and kept after it detaches, so late server callbacks can still
 * hide the progress.
 */
abstract class BaseRegistrationFragment : Fragment() {

    /**
     * The host activity. Set in onAttach; reading it before that, or under a host that is not an
     * IRegistrationHelper, throws.
     */
    lateinit var registrationHelper: IRegistrationHelper

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is IRegistrationHelper) {
            registrationHelper = context
        }
    }

    /**
     * Re-reads shared state into the views. Hosts call it on the step that becomes visible after
     * each back-stack change; the default does nothing.
     */
    open fun reload() {
    }
}
