/*
 * Takes the email chosen on the previous screen, lets the user enter a password, and starts login
 * through registrationHelper. The email is required and comes from the arguments Bundle. An
 * optional password prefills the field when biometrics are off, falling back to the password in
 * Session. Submitting writes both values into Session and then calls loginToApp(false).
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
import com.mm.neopanicguard.neopg.registrationv2.biometric.BiometricUtil
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment

private const val ARG_PARAM_EMAIL = "paramEmail"
private const val ARG_PARAM_PASSWORD = "paramPassword"

/**
 * A simple [Fragment] subclass.
 * Use the [WelcomeBackPasswordFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class WelcomeBackPasswordFragment : BaseRegistrationFragment() {
    /**
     * Must be set from the arguments in onCreate; because it is lateinit, reading it before then,
     * or when no Bundle was supplied, throws.
     */
    private lateinit var paramEmail: String
    private var paramPassword: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // newInstance always stores the email, so the !! holds for instances made through it;
            // a Bundle without this key would throw here.
            paramEmail = it.getString(ARG_PARAM_EMAIL)!!
            paramPassword = it.getString(ARG_PARAM_PASSWORD)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_welcome_back_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When biometrics are enabled, the password field is left blank instead of being
        // prefilled.
        if(!BiometricUtil.getBiometricsEnabled()) {
            requireView().findViewById<EditText>(R.id.editTextPassword)
                .setText(paramPassword ?: Session.getInstance().password)
        }

        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            // Session receives the email and the typed password before loginToApp runs; the
            // password is sent as typed, even when it is empty.
            Session.getInstance().email = paramEmail
            Session.getInstance().password = requireView().findViewById<EditText>(R.id.editTextPassword).text.toString()
            registrationHelper.loginToApp(false)
        }

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this)
        }

        requireView().findViewById<TextView>(R.id.textViewTroubleLoggingIn).setOnClickListener {
            registrationHelper.addFragment(TroubleLoggingInFragment.newInstance())
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(email: String, password: String? = null) =
            WelcomeBackPasswordFragment().apply {
                arguments = Bundle().apply {
                    // Unlike the optional password, the email is always written, and the non-null
                    // read in onCreate depends on this.
                    putString(ARG_PARAM_EMAIL, email)
                    password?.let { putString(ARG_PARAM_PASSWORD, it) }
                }
            }
    }
}
