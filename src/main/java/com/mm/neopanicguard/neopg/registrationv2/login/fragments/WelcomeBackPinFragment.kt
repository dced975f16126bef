/*
 * Lets a returning user enter a PIN, then logs in with the phone number and country code passed in
 * when the fragment was created. newInstance stores both strings in the arguments Bundle, and
 * onCreate reads them back into fields. onViewCreated wires the back and trouble-logging-in
 * actions and two ways to submit: the submit button, and the pin listener once four characters are
 * entered. Both call proceed, which hides the keyboard, writes phone, country code and PIN into
 * the shared Session singleton, and then asks registrationHelper to log in.
 */
package com.mm.neopanicguard.neopg.registrationv2.login.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment
import com.mm.neopanicguard.neopg.registrationv2.views.PinEntryEditTextV2

/**
 * These Bundle keys are shared by newInstance, which writes them, and onCreate, which reads them;
 * renaming one without the other leaves the fields null.
 */
internal const val ARG_PARAM_PHONE = "paramPhone"
internal const val ARG_PARAM_COUNTRY_CODE = "paramCountryCode"

class WelcomeBackPinFragment : BaseRegistrationFragment() {


    /**
     * These stay null if the fragment was created without arguments, for example directly instead
     * of through newInstance.
     */
    private var paramPhone: String? = null
    private var paramCountryCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paramPhone = it.getString(ARG_PARAM_PHONE)
            paramCountryCode = it.getString(ARG_PARAM_COUNTRY_CODE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_welcome_back_pin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this)
        }

        requireView().findViewById<PinEntryEditTextV2>(R.id.pinEntryView)
            .setOnPinEnteredListener {
                // Only exactly four characters trigger an automatic submit, while the submit
                // button below calls proceed at any PIN length.
                if (it.length == 4) {
                    proceed()
                }
            }

        requireView().findViewById<TextView>(R.id.textViewTroubleLoggingIn).setOnClickListener {
            registrationHelper.addFragment(TroubleLoggingInFragment.newInstance())
        }

        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            proceed()
        }

        // The PIN field is focused 500 ms after the view is created, through the view's message
        // queue, instead of at once.
        view.postDelayed({
            view.findViewById<PinEntryEditTextV2>(R.id.pinEntryView).focus()
        }, 500)

    }

    private fun proceed() {
        // The soft keyboard is hidden before login starts, using the window token of this
        // fragment's view.
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        view?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }

        // A missing argument reaches Session as the text "null", because toString on a null
        // String? returns that string.
        Session.getInstance().phoneNumber = paramPhone.toString()
        Session.getInstance().countryCode2 = paramCountryCode.toString()
        Session.getInstance().pin = requireView().findViewById<PinEntryEditTextV2>(R.id.pinEntryView).text.toString()
        // The Session fields are filled first, and then login is requested with the PIN view
        // passed along.
        registrationHelper.loginToApp(true, requireView().findViewById<PinEntryEditTextV2>(R.id.pinEntryView))
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param countryCode Country code.
         * @param phone Phone value.
         * @return A new instance of fragment WelcomeBackPinFragment.
         */
        @JvmStatic
        fun newInstance(countryCode: String, phone: String) =
            WelcomeBackPinFragment().apply {
                // These keys must match the ones onCreate reads.
                arguments = Bundle().apply {
                    putString(ARG_PARAM_PHONE, phone)
                    putString(ARG_PARAM_COUNTRY_CODE, countryCode)
                }
            }
    }
}
