/*
 * Shows where the code was sent and accepts the five-character SMS code, which is either typed
 * into the pin view or pushed in by a local broadcast. Both routes end in the pin listener, which
 * submits the code through performSmsCodeValidation and moves on to AccountSetupFragment on
 * success. The broadcast receiver follows the view lifecycle: it is registered in onViewCreated
 * and unregistered in onDestroyView. A resend link repeats the phone-number request with the same
 * dialling code and number.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.registrationv2.SmsReadBroadcastReceiver
import com.mm.neopanicguard.neopg.registrationv2.views.PinEntryEditTextV2
import com.mm.neopanicguard.neopg.util.AppSignatureHelper

class PhoneNumberVerificationFragment : BaseRegistrationFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_phone_number_verification, container, false)
    }

    /**
     * Clears the pin so a new code can be entered; the safe calls make this do nothing while there
     * is no view.
     */
    override fun reload() {
        super.reload()
        view?.findViewById<PinEntryEditTextV2>(R.id.pinEntryView)?.setText("")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Paired with the unregister in onDestroyView, so each view instance registers the
        // receiver once and releases it once.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(smsCodeReceiver, IntentFilter(SmsReadBroadcastReceiver.SMS_CODE_ACTION))

        val manager = RegistrationManager_.getInstance_(context)
        // userData.countryCode holds the name code saved by PhoneNumberRequestFragment; converting
        // it back gives the dialling code used for display and resend.
        val phoneCode = manager.countryCodeToPhoneCode(manager.userData.countryCode)
        val phoneNumber = manager.userData.phone
        view.findViewById<TextView>(R.id.textViewPhone).text = getString(R.string.reg_sent_to) + phoneCode + phoneNumber

        view.findViewById<PinEntryEditTextV2>(R.id.pinEntryView).setOnPinEnteredListener { str ->
            if(str.length == 5){

                val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                registrationHelper.showProgress(getString(R.string.reg_verifying))
                RegistrationManager_.getInstance_(activity).performSmsCodeValidation(str.toString(), object : RegistrationManager.Callback {
                    override fun onSuccess() {
                        registrationHelper.hideProgress()
                        registrationHelper.addFragment(AccountSetupFragment.newInstance())
                    }

                    override fun onError(error: String?) {
                        activity?.runOnUiThread {
                            // Runs on the UI thread, flashing the pin view red before the alert
                            // appears.
                            view.findViewById<PinEntryEditTextV2>(R.id.pinEntryView).playRed()
                            registrationHelper.hideProgress()
                            if(error!=null)
                                registrationHelper.presentAlert(error)
                        }
                    }

                })
            }

        }

        // Reuses the phoneCode and phoneNumber captured when the view was created; success only
        // hides progress and leaves this screen in place.
        view.findViewById<TextView>(R.id.textViewResendSmsCode).setOnClickListener {
            registrationHelper.showProgress()
            val appSignatures = AppSignatureHelper(requireContext()).appSignatures
            RegistrationManager_.getInstance_(context).performPhoneNumberValidation(phoneCode + phoneNumber, appSignatures.first() ,object : RegistrationManager.Callback{
                override fun onSuccess() {
                    registrationHelper.hideProgress()
                }

                override fun onError(error: String?) {
                    activity?.runOnUiThread {
                        registrationHelper.hideProgress()
                        if(error!=null)
                            registrationHelper.presentAlert(error)
                    }
                }

            })
        }

        view.findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this)
        }

    }


    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(smsCodeReceiver)
    }

    companion object {

        @JvmStatic
        fun newInstance() =
            PhoneNumberVerificationFragment()
    }

    /**
     * Initialised with the fragment object, so the receiver exists before onViewCreated registers
     * it. It copies the "code" extra into the pin view and then calls the pin listener with the
     * view's text, so a five-character code submits just as if it were typed.
     */
    private val smsCodeReceiver =object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            view?.findViewById<PinEntryEditTextV2>(R.id.pinEntryView)?.setText(intent?.getStringExtra("code"))
            view?.findViewById<PinEntryEditTextV2>(R.id.pinEntryView)?.onPinEnteredListener?.onPinEntered(view?.findViewById<PinEntryEditTextV2>(R.id.pinEntryView)?.text)
        }

    }

}
