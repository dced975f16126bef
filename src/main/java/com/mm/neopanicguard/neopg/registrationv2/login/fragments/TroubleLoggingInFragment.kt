/*
 * Shows a trouble-logging-in menu with three options: forgotten email, forgotten password and
 * forgotten PIN, plus a back button. Each option is an included layout whose inner title is filled
 * from a string resource. Tapping an option pushes a ForgottenFragment, built with the matching
 * ForgottenType value, through registrationHelper. The back button hands this fragment to
 * registrationHelper.onBack.
 */
package com.mm.neopanicguard.neopg.registrationv2.login.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment

class TroubleLoggingInFragment : BaseRegistrationFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_trouble_logging_in, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The title lookup is scoped to each button's view because all three buttons hold a child
        // with the same textViewTitle id, and searching from the root would only return the first
        // match.
        requireView().findViewById<View>(R.id.buttonForgottenEmail)
            .findViewById<TextView>(com.mm.hollieguard.R.id.textViewTitle).text = getString(R.string.reg_forgotten_email_address)
        requireView().findViewById<View>(R.id.buttonForgottenEmail).setOnClickListener {
            // Each tap adds a fresh ForgottenFragment, and the ForgottenType value passed in is
            // the only difference between the three handlers.
            registrationHelper.addFragment(
                ForgottenFragment.newInstance(
                    ForgottenType.Email.value
                )
            )
        }

        requireView().findViewById<View>(R.id.buttonForgottenPassword)
            .findViewById<TextView>(com.mm.hollieguard.R.id.textViewTitle).text = getString(R.string.reg_forgotten_password)
        requireView().findViewById<View>(R.id.buttonForgottenPassword).setOnClickListener {
            registrationHelper.addFragment(
                ForgottenFragment.newInstance(
                    ForgottenType.Password.value
                )
            )
        }

        requireView().findViewById<View>(R.id.buttonForgottenPin)
            .findViewById<TextView>(com.mm.hollieguard.R.id.textViewTitle).text = getString(R.string.reg_forgotten_pin)
        requireView().findViewById<View>(R.id.buttonForgottenPin).setOnClickListener {
            registrationHelper.addFragment(
                ForgottenFragment.newInstance(
                    ForgottenType.Pin.value
                )
            )
        }

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this)
        }
    }

    companion object {
        /**
         * Takes no arguments, so the fragment needs no Bundle and can be opened from the email,
         * password and phone screens alike.
         */
        @JvmStatic
        fun newInstance() =
            TroubleLoggingInFragment()
    }
}
