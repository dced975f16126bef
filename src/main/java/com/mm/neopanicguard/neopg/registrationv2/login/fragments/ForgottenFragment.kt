/*
 * Screen that asks for one value to request a reset of the email address, password or PIN. The
 * mode comes from an int argument mapped to ForgottenType. The input type and texts are set once
 * from that mode. Submit checks the field and sends it with the mode's number through
 * RegistrationManager; on success it stacks ResetLinkSentFragment, and on failure it shows the
 * error briefly in a label. Back defers to the host's onBack.
 */
package com.mm.neopanicguard.neopg.registrationv2.login.fragments

import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment

private const val ARG_PARAM_TYPE = "paramType"



class ForgottenFragment : BaseRegistrationFragment() {

    private var paramType: ForgottenType = ForgottenType.Email

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The int must be 1, 2 or 3. fromInt throws for any other value, including the 0 that
            // a missing key reads as.
            paramType = ForgottenType.fromInt(it.getInt(ARG_PARAM_TYPE))
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_forgotten, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Email and Pin recovery both take a phone number; only Password recovery takes an email
        // address.
        when (paramType) {
            ForgottenType.Email -> {
                requireView().findViewById<EditText>(R.id.editText).inputType = InputType.TYPE_CLASS_PHONE
                requireView().findViewById<TextView>(R.id.textViewTitle).text = getString(R.string.reg_forgotten_email_address)
                requireView().findViewById<TextView>(R.id.textViewHint).text = getString(R.string.reg_enter_your_phone_number)
            }
            ForgottenType.Password -> {
                requireView().findViewById<EditText>(R.id.editText).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                requireView().findViewById<TextView>(R.id.textViewTitle).text = getString(R.string.reg_forgotten_password)
                requireView().findViewById<TextView>(R.id.textViewHint).text = getString(R.string.reg_enter_your_email_address)
            }
            ForgottenType.Pin -> {
                requireView().findViewById<EditText>(R.id.editText).inputType = InputType.TYPE_CLASS_PHONE
                requireView().findViewById<TextView>(R.id.textViewTitle).text = getString(R.string.reg_forgotten_pin)
                requireView().findViewById<TextView>(R.id.textViewHint).text = getString(R.string.reg_enter_your_phone_number)

            }
            else -> {

            }
        }

        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            // Empty input only flashes the field through playRed and sends nothing.
            if (requireView().findViewById<EditText>(R.id.editText).text.isEmpty()) {
                registrationHelper.playRed(requireView().findViewById<EditText>(R.id.editText))
                return@setOnClickListener
            }

            val patternEmail = android.util.Patterns.EMAIL_ADDRESS
            // Password mode needs a full email pattern match. The other modes only get a leading
            // plus, so 123456 becomes +123456, and are not checked further.
            if (paramType == ForgottenType.Password) {
                if (!patternEmail.matcher(requireView().findViewById<EditText>(R.id.editText).text.toString()).matches()) {
                    registrationHelper.playRed(requireView().findViewById<EditText>(R.id.editText))
                    return@setOnClickListener
                }
            } else {
                if (!requireView().findViewById<EditText>(R.id.editText).text.startsWith("+")) {
                    requireView().findViewById<EditText>(R.id.editText).setText("+" + requireView().findViewById<EditText>(R.id.editText).text)
                }
            }

            registrationHelper.showProgress()

            // Sends the field text read after the plus was added, with the mode number (1, 2 or 3)
            // as the request type.
            RegistrationManager_.getInstance_(context).performForgotRequest(requireView().findViewById<EditText>(R.id.editText).text.toString(), paramType.value, object : RegistrationManager.Callback {
                override fun onSuccess() {
                    registrationHelper.hideProgress()
                    // Stacks the confirmation screen on top of this one.
                    registrationHelper.addFragment(ResetLinkSentFragment.newInstance())
                }

                override fun onError(error: String?) {
                    registrationHelper.hideProgress()
                    // The late reply can arrive after this fragment's view is gone, so the text is
                    // shown on the UI thread and only while a view exists. A null error shows
                    // nothing.
                    activity?.runOnUiThread {
                        if (this@ForgottenFragment.view != null) error?.let { playError(it) }
                    }
                }
            })

        }

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this)
        }
    }

    /**
     * Shows the message and hides it 2000 ms later. The delayed hide goes through view?, so it
     * does nothing once the view is gone. Each call schedules its own hide, so an earlier timer
     * can hide a newer message early.
     */
    fun playError(error: String) {
        requireView().findViewById<TextView>(R.id.textViewError).text = error
        requireView().findViewById<TextView>(R.id.textViewError).visibility = View.VISIBLE
        Handler().postDelayed(Runnable { view?.findViewById<TextView>(R.id.textViewError)?.visibility = View.INVISIBLE }, 2000)
    }

    companion object {
        @JvmStatic
        fun newInstance(forgotType: Int) =
                ForgottenFragment().apply {
                    // The mode travels as an argument so it survives recreation. Pass a
                    // ForgottenType number, for example ForgottenType.Pin.value, which is 3.
                    arguments = Bundle().apply {
                        putInt(ARG_PARAM_TYPE, forgotType)
                    }
                }
    }
}
