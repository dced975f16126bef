/*
 * Shows a registration checklist: phone verified (always complete), about you, create PIN and an
 * optional emergency contact step. reload derives a step counter from the user data in
 * RegistrationManager. From that counter it marks each row as completed or current, and it swaps
 * the progress counter for the submit button once every step is done. onViewCreated sets the
 * titles and the fixed phone row before calling reload. Submit sends the user data through
 * performRegistration, and on success goes either to PaymentPlansFragment or to
 * BioAboutYouFragment, depending on the plans and the settings.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.bio.BioAboutYouFragment
import com.mm.neopanicguard.neopg.registrationv2.views.AccountSetupItemView
import com.mm.neopanicguard.neopg.registrationv2.views.CompleteView

class AccountSetupFragment : BaseRegistrationFragment() {
    companion object {
        @JvmStatic
        fun newInstance() : AccountSetupFragment {
            return AccountSetupFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_account_setup, container, false)
    }

    override fun reload() {
        // Every reload reads fresh state from the shared RegistrationManager instance, so
        // returning from a step reflects what that step saved.
        val rm = RegistrationManager_.getInstance_(context)

        // The counter adds one for each filled item. The pin counts only once the email is filled.
        // Example: with a pin but no email, currentStep is 1, so About You shows as current.
        var currentStep: Int = 1

        // about you
        if (rm.userData.email?.isNotEmpty() == true) currentStep += 1
        if (currentStep > 1 && rm.userData.pin.isNotEmpty()) currentStep += 1

        requireView().findViewById<AccountSetupItemView>(R.id.buttonAboutYou).setCompleted(currentStep > 1)
        requireView().findViewById<AccountSetupItemView>(R.id.buttonAboutYou).setCurrent(currentStep == 1)
        // The click listeners are set again on each reload. Each call replaces the previous
        // listener, so they do not stack up.
        requireView().findViewById<AccountSetupItemView>(R.id.buttonAboutYou).setOnClickListener {
            registrationHelper.addFragment(AboutYouFragment.newInstance())
        }

        // create pin
        requireView().findViewById<AccountSetupItemView>(R.id.buttonCreatePincode).setCompleted(currentStep > 2)
        requireView().findViewById<AccountSetupItemView>(R.id.buttonCreatePincode).setCurrent(currentStep == 2)
        requireView().findViewById<AccountSetupItemView>(R.id.buttonCreatePincode).setOnClickListener {
            registrationHelper.addFragment(CreatePinFragment.newInstance())
        }

        // The phone row counts as step 1, so three steps remain when the emergency contact step is
        // off.
        var totalSteps = 3
        // This is true only when settings exist and the flag is explicitly false. If the settings
        // are null or the flag is true, the contact row is hidden and the total stays at 3.
        val isECHidden = rm.settingsData.data?.disableECInTheRegistration == false
        if (isECHidden) {
            totalSteps = 4

            // The contact adds one regardless of the earlier steps. Example: email, PIN and a
            // filled contact give currentStep 4, which equals totalSteps 4.
            if (rm.userData.emergencyContact.isFilled()) currentStep += 1

            // totalSteps - 1 is the contact row's position in the count: 3 when the row is shown.
            requireView().findViewById<AccountSetupItemView>(R.id.buttonAddEmergencyContacts).setCompleted(currentStep > totalSteps - 1)
            requireView().findViewById<AccountSetupItemView>(R.id.buttonAddEmergencyContacts).setCurrent(currentStep == totalSteps - 1)
            requireView().findViewById<AccountSetupItemView>(R.id.buttonAddEmergencyContacts).setOnClickListener {
                registrationHelper.addFragment(AddEmergencyContactFragment.newInstance())
            }
            requireView().findViewById<AccountSetupItemView>(R.id.buttonAddEmergencyContacts).visibility = View.VISIBLE
        } else {
            // disable emergency contacts
            requireView().findViewById<AccountSetupItemView>(R.id.buttonAddEmergencyContacts).visibility = View.GONE
        }

        // submit button
        requireView().findViewById<Button>(R.id.buttonSubmit).visibility = if (currentStep < totalSteps) View.INVISIBLE else View.VISIBLE

        // complete view
        requireView().findViewById<CompleteView>(R.id.completeView).visibility = if (currentStep > totalSteps - 1) View.INVISIBLE else View.VISIBLE
        // The submit button shows once currentStep >= totalSteps, and the counter and its label
        // show only below that. Exactly one of the two is visible at any time.
        requireView().findViewById<TextView>(R.id.completeLabel).visibility = if (currentStep > totalSteps - 1) View.INVISIBLE else View.VISIBLE
        requireView().findViewById<CompleteView>(R.id.completeView).numberOfSteps = totalSteps
        requireView().findViewById<CompleteView>(R.id.completeView).currentStep = currentStep
        // Example: email set, no PIN, contact row hidden gives the label "2/3" followed by the
        // progress text.
        requireView().findViewById<TextView>(R.id.completeLabel).text = "$currentStep/$totalSteps ${getString(R.string.reg_account_setup_progress)}"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // step names
        requireView().findViewById<AccountSetupItemView>(R.id.buttonPhoneVerified).setTitle(getString(R.string.reg_phone_verified))
        requireView().findViewById<AccountSetupItemView>(R.id.buttonAboutYou).setTitle(getString(R.string.reg_about_you))
        requireView().findViewById<AccountSetupItemView>(R.id.buttonCreatePincode).setTitle(getString(R.string.reg_create_pin_code))
        requireView().findViewById<AccountSetupItemView>(R.id.buttonAddEmergencyContacts).setTitle(getString(R.string.reg_add_emergency_contact))

        // The phone row is fixed as completed here, and reload never changes it.
        requireView().findViewById<AccountSetupItemView>(R.id.buttonPhoneVerified).setCompleted(true)
        requireView().findViewById<AccountSetupItemView>(R.id.buttonPhoneVerified).setCurrent(false)

        // reload runs after the titles and the phone row are set, so its first pass only changes
        // the state of each row.
        reload()

        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            val rm = RegistrationManager_.getInstance_(context)

            registrationHelper.showProgress()
            // The user data is passed as the second argument, after the callback.
            rm.performRegistration(object : RegistrationManager.Callback {
                override fun onSuccess() {
                    registrationHelper.hideProgress()

                    val paymentPlans = rm.paymentPlans
                    // Plans are shown only when the list is non-empty, enable_user_payments is
                    // true and skipPayment is 0. Example: two plans with payments enabled but
                    // skipPayment 1 lead to BioAboutYouFragment. Null settings also skip the
                    // plans.
                    var isShowPaymentPlans = paymentPlans.count() > 0
                    if (isShowPaymentPlans) {
                        if (rm.settingsData.data?.enable_user_payments != true) {
                            isShowPaymentPlans = false
                        } else if (rm.registrationUserData.skipPayment != 0) {
                            isShowPaymentPlans = false
                        }
                    }

                    if (isShowPaymentPlans) {
                        registrationHelper.addFragment(PaymentPlansFragment.newInstance())
                    } else {
                        registrationHelper.addFragment(BioAboutYouFragment.newInstance())
                    }
                }

                override fun onError(errorMessage: String?) {
                    // The error work is posted to the UI thread. A null message only hides the
                    // progress, without an alert.
                    activity?.runOnUiThread {
                        registrationHelper.hideProgress()
                        errorMessage?.let { registrationHelper.presentAlert(it) }
                    }
                }
            }, rm.userData)
        }

        // Going back is handed to registrationHelper along with this fragment.
        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this)
        }
    }
}
