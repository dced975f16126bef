/*
 * Lets the user change their mobile number with a country-code picker limited to the countries
 * that the registration manager supplies. Once the view exists, it configures the picker, wires
 * the back and submit buttons, then calls loadProfile, which fetches the current profile in a
 * coroutine and pre-fills the picker and number field on the UI thread. Submit sends the selected
 * dialling code with a leading plus, together with the typed number, to the profile update API. On
 * success the country name code and number are stored locally and the activity closes; otherwise
 * the returned error is shown.
 */
package com.mm.neopanicguard.neopg.registrationv2.updatelogindetails.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.hbb20.CountryCodePicker
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.Storage
import com.mm.neopanicguard.neopg.api.ServerApiAction
import com.mm.neopanicguard.neopg.api.ServerApiAction_
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.objects.registration.UserProfileResponse
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment
import com.mm.neopanicguard.neopg.util.RootUrlUtils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.springframework.util.LinkedMultiValueMap
import org.springframework.util.MultiValueMap

class UpdatePhoneFragment : BaseRegistrationFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): UpdatePhoneFragment {
            return UpdatePhoneFragment()
        }
    }

    /**
     * Built on first access, which happens inside loadProfile's coroutine, so the fragment must
     * still be attached then for requireContext to succeed; it is pointed at the root URL from
     * RootUrlUtils.
     */
    private val serverApiAction: ServerApiAction by lazy {
        ServerApiAction_(requireContext()).apply {
            setRootUrl(RootUrlUtils(requireContext()).rootUrl)
        }
    }

    /**
     * Holds the last fetched profile; loadProfile sets it and its UI-thread block reads it. It
     * stays null until the fetch returns, and also stays null if the fetch itself returns null.
     */
    var profile: UserProfileResponse? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_update_phone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<CountryCodePicker>(R.id.countryCode).showNameCode(false)
        // A comma-separated list of name codes that limits which countries the picker offers.
        var countryCodes = RegistrationManager_.getInstance_(context).countryCodes
        requireView().findViewById<CountryCodePicker>(R.id.countryCode).setCustomMasterCountries(countryCodes)
        // The first listed country becomes the default, so for "za,gb" the picker starts on "za";
        // skipped when the list is empty, because splitting "" would yield a single empty code.
        if (countryCodes.isNotEmpty()) {
            requireView().findViewById<CountryCodePicker>(R.id.countryCode)
                .setCountryForNameCode(countryCodes.split(",").toTypedArray()[0])
        }

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this)
        }
        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            val params: MultiValueMap<String, String> = LinkedMultiValueMap()
            // A plus is prepended to the picker's selected code, so selecting 27 sends "+27".
            params.add("mobile_country_code",
                "+${requireView().findViewById<CountryCodePicker>(R.id.countryCode).selectedCountryCode}")
            params.add("mobile_number", requireView().findViewById<EditText>(R.id.editPhone).text.toString())
            registrationHelper.showProgress()
            GlobalScope.launch {
                val result = RegistrationManager_.getInstance_(requireContext()).apiAction.updateUserProfile(params)
                if (result.isSuccess()) {
                    // Stores the picker's name code rather than the dialling code, along with the
                    // number exactly as typed.
                    val storage = Storage.getInstance(requireActivity())
                    storage.setCountryCode2(
                        requireView().findViewById<CountryCodePicker>(R.id.countryCode).selectedCountryNameCode)
                    storage.setPhone(requireView().findViewById<EditText>(R.id.editPhone).text.toString())
                    requireActivity().finish()
                } else {
                    registrationHelper.hideProgress()
                    registrationHelper.presentAlert(result.flatError())
                }
            }
        }

        // Called after the default country is set above, so the profile's phone code can replace
        // that default once the response arrives.
        loadProfile()
    }

    private fun loadProfile() {
        registrationHelper.showProgress()

        GlobalScope.launch {
            try {
                // Any exception from the fetch jumps to the catch block and is shown as an alert.
                profile = serverApiAction.userProfile()
                registrationHelper.hideProgress()

                // A null profile falls through to the else branch, where profile?.apply does
                // nothing, so no alert is shown and the fields keep their defaults.
                if (profile != null && !profile!!.isSuccess()) {
                    registrationHelper.presentAlert(profile!!.flatError())
                }
                else {
                    requireActivity().runOnUiThread {
                        // The fragment's view may be gone by the time the response arrives;
                        // returning here stops requireView below from throwing.
                        if (view == null) return@runOnUiThread
                        profile?.apply {
                            val code = phoneCode
                            // Without a phone code, the number is not prefilled either, since the
                            // number is shown only after the code is stripped from it.
                            if (code != null) {
                                // For example, "+27" gives 27 from toInt, which is not 44, so the
                                // plus is removed and 27 selects the country by dialling code.
                                if (code.isNotEmpty()) {

                                    if (code.toInt() == 44) // UK is selected by its two-letter code
                                        requireView().findViewById<CountryCodePicker>(R.id.countryCode)
                                            .setCountryForNameCode("gb")
                                    else
                                        requireView().findViewById<CountryCodePicker>(R.id.countryCode)
                                            .setCountryForPhoneCode(
                                                code.replace("+", "").toInt()
                                            )
                                }
                                // Removes every occurrence of the code text from the number, so
                                // phoneNumber "+27123" with code "+27" shows "123".
                                phoneNumber?.let {
                                    requireView().findViewById<EditText>(R.id.editPhone)
                                        .setText(it.replace(code, ""))
                                }
                            }

                        }
                    }
                }
            } catch (e: Exception) {
                registrationHelper.presentAlert(e.localizedMessage)
            }
            // Reached after both the normal path and the catch block, so the progress indicator is
            // hidden even when an exception was caught.
            registrationHelper.hideProgress()

        }
    }
}
