/*
 * Collects an emergency contact's first name, last name, country code and phone number during
 * registration and stores them in the registration manager's user data. The country picker is
 * limited to the comma-separated codes that the manager supplies. Submit runs validate first. Only
 * when all three text fields are filled are the values copied, and then the registration helper is
 * asked to remove this fragment. Back hands control to the helper's onBack.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.hbb20.CountryCodePicker
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_

class AddEmergencyContactFragment : BaseRegistrationFragment() {

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View? {
        return layoutInflater.inflate(R.layout.fragment_add_emergency_contact, viewGroup, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restrict the picker to the allowed countries and preselect the first one
        val countryCodesCommaSeparated = RegistrationManager_.getInstance_(context).countryCodes
        requireView().findViewById<CountryCodePicker>(R.id.countryCode).setCustomMasterCountries(countryCodesCommaSeparated)
        // The guard skips preselection when no codes are given. For example, "GB,IE" splits into
        // GB and IE, and GB is preselected.
        if (countryCodesCommaSeparated.isNotEmpty()) {
            requireView().findViewById<CountryCodePicker>(R.id.countryCode).setCountryForNameCode(countryCodesCommaSeparated.split(",")[0])
        }

        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            if (validate()) {
                // The four values are written one at a time to the same emergencyContact object.
                // The fragment is removed only after all of them are set.
                RegistrationManager_.getInstance_(context).userData.emergencyContact.firstName = requireView().findViewById<EditText>(R.id.editTextFirstName).text.toString()
                RegistrationManager_.getInstance_(context).userData.emergencyContact.lastName = requireView().findViewById<EditText>(R.id.editTextLastName).text.toString()
                // This takes the picker's dialling code for the chosen country, not the name code
                // that was used to preselect it.
                RegistrationManager_.getInstance_(context).userData.emergencyContact.countryCode =
                    requireView().findViewById<CountryCodePicker>(R.id.countryCode).selectedCountryCode
                RegistrationManager_.getInstance_(context).userData.emergencyContact.phoneNumber = requireView().findViewById<EditText>(R.id.editTextPhone).text.toString()
                registrationHelper.removeFragment(this)
            }
        }

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this)
        }
    }

    /**
     * Checks first name, then last name, then phone, and stops at the first empty field. That
     * field goes to playRed and the method returns false. Whitespace-only input counts as filled,
     * because only isEmpty is tested.
     */
    private fun validate(): Boolean {
        if (requireView().findViewById<EditText>(R.id.editTextFirstName).text == null ||
                requireView().findViewById<EditText>(R.id.editTextFirstName).text.isEmpty()) {
            registrationHelper.playRed(requireView().findViewById<EditText>(R.id.editTextFirstName))
            return false
        }

        if (requireView().findViewById<EditText>(R.id.editTextLastName).text == null ||
                requireView().findViewById<EditText>(R.id.editTextLastName).text.isEmpty()) {
            registrationHelper.playRed(requireView().findViewById<EditText>(R.id.editTextLastName))
            return false
        }

        if (requireView().findViewById<EditText>(R.id.editTextPhone).text == null ||
            requireView().findViewById<EditText>(R.id.editTextPhone).text.isEmpty()) {
            registrationHelper.playRed(requireView().findViewById<EditText>(R.id.editTextPhone))
            return false
        }

        return true
    }

    companion object {
        @JvmStatic
        fun newInstance() = AddEmergencyContactFragment()
    }
}
