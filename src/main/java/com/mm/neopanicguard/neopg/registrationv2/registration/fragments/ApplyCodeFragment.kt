/*
 * Lets the user type a six-character coupon code and checks it through the registration manager.
 * When the pin entry reports a full code, the keyboard is hidden, a loading indicator appears, and
 * performCouponCodeValidation runs with a callback. Both callback methods wrap their view changes
 * in runOnUiThread. On success the valid-code panel shows for one second and then the fragment
 * navigates back. On error the incorrect-code panel stays visible until the user enters another
 * code.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.registrationv2.views.PinEntryEditTextV2

class ApplyCodeFragment : BaseRegistrationFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_apply_code_v2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this)
        }

        // Both result panels start hidden, so after each attempt at most one of them is shown.
        view.findViewById<View>(com.mm.hollieguard.R.id.validCodeRoot).visibility = View.GONE
        view.findViewById<View>(com.mm.hollieguard.R.id.incorrectCodeRoot).visibility = View.GONE

        val pinEntryEditText = view.findViewById<PinEntryEditTextV2>(com.mm.hollieguard.R.id.txt_pin_entry)

        pinEntryEditText.setOnPinEnteredListener { str ->
            if (str.length == 6) {
                val imm: InputMethodManager =
                    activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // The soft keyboard, open while the code is being typed, is closed.
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                val loading = view.findViewById<View>(com.mm.hollieguard.R.id.loadingProgress)
                loading.visibility = View.VISIBLE

                // The code is sent as a String. Both callback branches hide the loading indicator
                // again.
                RegistrationManager_.getInstance_(context).performCouponCodeValidation(str.toString(),
                    object: RegistrationManager.Callback {
                        override fun onSuccess() {
                            // If the fragment is no longer attached, activity is null and the safe
                            // call skips all view updates.
                            activity?.runOnUiThread {
                                pinEntryEditText.playGreen()
                                view.findViewById<View>(com.mm.hollieguard.R.id.incorrectCodeRoot).visibility = View.GONE
                                view.findViewById<View>(com.mm.hollieguard.R.id.validCodeRoot).visibility = View.VISIBLE
                                loading.visibility = View.GONE

                                // Handler() binds to the current thread's looper, which here is
                                // the main thread because this runs inside runOnUiThread. After
                                // 1000 ms the panel is hidden and the helper navigates back.
                                // this@ApplyCodeFragment is needed because plain this would mean
                                // the anonymous callback object.
                                Handler().postDelayed({
                                    view.findViewById<View>(com.mm.hollieguard.R.id.validCodeRoot).visibility = View.GONE
                                    registrationHelper.onBack(this@ApplyCodeFragment)
                                }, 1000)
                            }
                        }

                        // Marks the pin entry red and swaps in the incorrect-code panel. Typing
                        // another six-character code starts a new attempt.
                        override fun onError(error: String) {
                            activity?.runOnUiThread {
                                pinEntryEditText.playRed()
                                view.findViewById<View>(com.mm.hollieguard.R.id.validCodeRoot).visibility = View.GONE
                                view.findViewById<View>(com.mm.hollieguard.R.id.incorrectCodeRoot).visibility = View.VISIBLE
                                loading.visibility = View.GONE
                            }
                        }
                    })
            }
        }

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = ApplyCodeFragment()
    }
}
