/*
 * Collects the email address for signing back in and passes it on to WelcomeBackPasswordFragment,
 * along with any password handed in. The optional email and password arrive through the arguments
 * Bundle built by newInstance and are read in onCreate. The field is then prefilled, falling back
 * to the email held in Session. From here the user can also go back, switch to the other login way
 * when settings allow it, or open TroubleLoggingInFragment.
 */
package com.mm.neopanicguard.neopg.registrationv2.login.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment

private const val ARG_PARAM_EMAIL = "paramEmail"
private const val ARG_PARAM_PASSWORD = "paramPassword"

/**
 * A simple [Fragment] subclass.
 * Use the [WelcomeBackEmailFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class WelcomeBackEmailFragment : BaseRegistrationFragment() {
    /**
     * Null when newInstance was called without an email, which makes onViewCreated fall back to
     * Session.
     */
    private var paramEmail: String? = null
    /**
     * Not shown on this screen; it is only carried forward to the password screen.
     */
    private var paramPassword: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments Bundle both fields stay null, and keys that newInstance skipped also
        // read back as null.
        arguments?.let {
            paramEmail = it.getString(ARG_PARAM_EMAIL)
            paramPassword = it.getString(ARG_PARAM_PASSWORD)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_welcome_back_email, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<EditText>(R.id.editTextEmailAddress).setText(paramEmail ?: Session.getInstance().email)

        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            // An empty field is flagged through playRed and the click ends without moving on; only
            // emptiness is checked, not the address format.
            if(requireView().findViewById<EditText>(R.id.editTextEmailAddress).text.isEmpty()) {
                registrationHelper.playRed(requireView().findViewById<EditText>(R.id.editTextEmailAddress))

                return@setOnClickListener
            }

            // The typed text is forwarded rather than paramEmail, so edits to the prefilled
            // address take effect.
            registrationHelper.addFragment(WelcomeBackPasswordFragment.newInstance(
                requireView().findViewById<EditText>(R.id.editTextEmailAddress).text.toString(),
                paramPassword
                ))
        }

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this)
        }

        requireView().findViewById<TextView>(R.id.textViewLoginOtherWay).setOnClickListener {
            registrationHelper.onSwitchLoginWay(this)
        }

        // Elvis binds tighter than the comparison, so this reads (defaultAppLoginMethod ?: 0) > 1.
        // A method of 2 hides the switch link, while 1, or missing settings counted as 0, keep it
        // visible.
        requireView().findViewById<TextView>(R.id.textViewLoginOtherWay).visibility = if(RegistrationManager_.getInstance_(requireContext()).settingsData.data?.defaultAppLoginMethod ?: 0 > 1)  View.GONE else View.VISIBLE

        requireView().findViewById<TextView>(R.id.textViewTroubleLoggingIn).setOnClickListener {
            registrationHelper.addFragment(TroubleLoggingInFragment.newInstance())
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(email: String? = null, password: String? = null) =
            WelcomeBackEmailFragment().apply {
                arguments = Bundle().apply {
                    // Null values are left out of the Bundle rather than stored, so the matching
                    // getString calls in onCreate return null for them.
                    email?.let { putString(ARG_PARAM_EMAIL, it) }
                    password?.let { putString(ARG_PARAM_PASSWORD, it) }
                }
            }
    }
}
