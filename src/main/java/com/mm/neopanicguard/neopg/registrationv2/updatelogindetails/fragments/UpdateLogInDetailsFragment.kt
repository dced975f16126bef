/*
 * Shows a menu of login-detail actions whose visible entries depend on whether the registration
 * manager reports a phone login: phone users see PIN and phone resets, and others see password and
 * email resets. Each entry's title is set from a string resource, and each click pushes the
 * matching update screen through the registration helper; the back button hands this screen to the
 * helper's back handling.
 */
package com.mm.neopanicguard.neopg.registrationv2.updatelogindetails.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.CreatePinFragment

class UpdateLogInDetailsFragment : BaseRegistrationFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): UpdateLogInDetailsFragment {
            return UpdateLogInDetailsFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_update_login_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once when the view is created, so the set of visible buttons stays fixed for the
        // life of this view.
        val isLoggedInWithPhone = RegistrationManager_.getInstance_(requireActivity()).isLoggedInWithPhone

        requireView().findViewById<View>(R.id.buttonResetPassword).visibility = if (isLoggedInWithPhone) GONE else VISIBLE
        requireView().findViewById<View>(R.id.buttonResetPin).visibility = if (isLoggedInWithPhone) VISIBLE else GONE
        requireView().findViewById<View>(R.id.buttonResetEmail).visibility = if (isLoggedInWithPhone) GONE else VISIBLE

        // Each button is an included layout, so the title goes on the text view found inside it,
        // not on the button itself.
        requireView().findViewById<View>(R.id.buttonResetEmail).findViewById<TextView>(com.mm.hollieguard.R.id.textViewTitle).text = getString(R.string.reg_reset_email)
        requireView().findViewById<View>(R.id.buttonResetEmail).setOnClickListener {
            registrationHelper.addFragment(UpdateEmailFragment.newInstance())
        }
        requireView().findViewById<View>(R.id.buttonResetPhone).visibility = if (isLoggedInWithPhone) VISIBLE else GONE
        requireView().findViewById<View>(R.id.buttonResetPhone).findViewById<TextView>(com.mm.hollieguard.R.id.textViewTitle).text = getString(R.string.reg_reset_phone)

        requireView().findViewById<View>(R.id.buttonResetPhone).setOnClickListener {
            registrationHelper.addFragment(UpdatePhoneFragment.newInstance())
        }
        requireView().findViewById<View>(R.id.buttonResetPin).findViewById<TextView>(com.mm.hollieguard.R.id.textViewTitle).text = getString(R.string.reg_reset_pin)
        requireView().findViewById<View>(R.id.buttonResetPin).setOnClickListener {
            // Unlike the other entries, which are created without arguments, the PIN screen is
            // created with true.
            registrationHelper.addFragment(CreatePinFragment.newInstance(true))
        }
        requireView().findViewById<View>(R.id.buttonResetPassword).findViewById<TextView>(com.mm.hollieguard.R.id.textViewTitle).text = getString(R.string.reg_reset_password)
        requireView().findViewById<View>(R.id.buttonResetPassword).setOnClickListener {
            registrationHelper.addFragment(UpdatePasswordFragment.newInstance())
        }

        // Back is routed through the helper with this fragment rather than handled here.
        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this)
        }
    }
}
