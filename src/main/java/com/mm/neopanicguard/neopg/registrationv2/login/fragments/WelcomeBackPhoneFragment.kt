/*
 * Collects a country and phone number for signing back in and hands them on to
 * WelcomeBackPinFragment. The optional phone, country code and PIN come from the arguments Bundle,
 * and the phone and country fall back to Session values. The country picker is limited to the
 * comma-separated list from RegistrationManager, preselected first from that list and then from
 * the known country code. Submitting checks the number, strips leading zeros and passes the
 * picker's name code and the number on. The screen also offers back, the other login way and
 * trouble logging in.
 */
package com.mm.neopanicguard.neopg.registrationv2.login.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.hbb20.CountryCodePicker
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment

private const val ARG_PARAM_PIN = "paramPin"

/**
 * A simple [Fragment] subclass.
 * Use the [WelcomeBackPhoneFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class WelcomeBackPhoneFragment : BaseRegistrationFragment() {
    /**
     * All three fields stay null for any value newInstance left out, in which case the phone and
     * country code fall back to Session.
     */
    private var paramPhone: String? = null
    private var paramCountryCode: String? = null
    private var paramPin: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paramPhone = it.getString(ARG_PARAM_PHONE)
            paramCountryCode = it.getString(ARG_PARAM_COUNTRY_CODE)
            paramPin = it.getString(ARG_PARAM_PIN)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_welcome_back_phone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val phone = paramPhone ?: Session.getInstance().phoneNumber
        val countryCode = paramCountryCode ?: Session.getInstance().countryCode2

        // An empty phone leaves the field untouched rather than setting empty text.
        if(phone.isNotEmpty())
            requireView().findViewById<EditText>(R.id.editTextPhone).setText(phone)

        // Hides the country's letter code in the picker display.
        requireView().findViewById<CountryCodePicker>(R.id.countryPickerView).showNameCode(false)
        // A comma-separated string of country name codes; it both restricts the picker and
        // supplies the default choice.
        val masterCountry =
            RegistrationManager_.getInstance_(context).countryCodes
        requireView().findViewById<CountryCodePicker>(R.id.countryPickerView).setCustomMasterCountries(
            masterCountry
        )

        // Default to the first country of the configured list
        if (masterCountry.isNotEmpty())
            requireView().findViewById<CountryCodePicker>(R.id.countryPickerView).setCountryForNameCode(
            masterCountry.split(",")[0]
        )

        // Runs after the default, so a known country code wins. With a list of "GB,IE" and a code
        // of "IE" the picker ends on IE, while an empty code leaves it on GB.
        if (countryCode.isNotEmpty()) {
            requireView().findViewById<CountryCodePicker>(R.id.countryPickerView).setCountryForNameCode(countryCode)
            // When the country just selected reports the numeric code 44, the picker is set to GB
            // explicitly.
            if (requireView().findViewById<CountryCodePicker>(R.id.countryPickerView).selectedCountryCodeAsInt == 44) {
                requireView().findViewById<CountryCodePicker>(R.id.countryPickerView).setCountryForNameCode(
                    "GB"
                )
            }
        }

        requireView().findViewById<EditText>(R.id.editTextPhone).text.length

        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            // Empty input is flagged with playRed and stops the click before any trimming happens.
            if(requireView().findViewById<EditText>(R.id.editTextPhone).text.isEmpty()) {
                registrationHelper.playRed(requireView().findViewById<EditText>(R.id.editTextPhone))
                return@setOnClickListener
            }

            // The country name code is the first parameter. Leading zeros are stripped, so "07700"
            // becomes "7700", and an all-zero entry, left empty, is refused the same way.
            val number = requireView().findViewById<EditText>(R.id.editTextPhone).text.toString().trimStart('0')
            if(number.isEmpty()) {
                registrationHelper.playRed(requireView().findViewById<EditText>(R.id.editTextPhone))
                return@setOnClickListener
            }
            // The picker's current name code is read at tap time, so a country the user picked by
            // hand overrides the preselection.
            registrationHelper.addFragment(WelcomeBackPinFragment.newInstance(
                requireView().findViewById<CountryCodePicker>(R.id.countryPickerView).selectedCountryNameCode,
                number
            ))
        }

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this)
        }

        requireView().findViewById<TextView>(R.id.textViewLoginOtherWay).setOnClickListener {
            registrationHelper.onSwitchLoginWay(this)
        }

        // As on the email screen, this reads (defaultAppLoginMethod ?: 0) > 1: a value of 2 hides
        // the switch link, while 1 or missing settings keep it visible.
        requireView().findViewById<TextView>(R.id.textViewLoginOtherWay).visibility = if(RegistrationManager_.getInstance_(requireContext()).settingsData.data?.defaultAppLoginMethod ?: 0 > 1)  View.GONE else View.VISIBLE

        requireView().findViewById<TextView>(R.id.textViewTroubleLoggingIn).setOnClickListener {
            registrationHelper.addFragment(TroubleLoggingInFragment.newInstance())
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(countryCode: String? = null, phone: String? = null, pin: String? = null) =
            WelcomeBackPhoneFragment().apply {
                arguments = Bundle().apply {
                    phone?.let { putString(ARG_PARAM_PHONE, it) }
                    countryCode?.let { putString(ARG_PARAM_COUNTRY_CODE, it) }
                    pin?.let { putString(ARG_PARAM_PIN, it) }
                }
            }
    }
}
