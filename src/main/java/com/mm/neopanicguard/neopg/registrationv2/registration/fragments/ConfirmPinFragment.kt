/*
 * Asks the user to re-enter a PIN and checks it against the PIN passed in from the previous step.
 * In registration mode, a match stores the PIN on the registration user data and removes this
 * step. In update mode, a match sends the PIN to the server; on success it updates the cached
 * login data and the stored pincode, then closes the activity. newInstance puts both arguments in
 * place before onCreate reads them.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.registrationv2.views.PinEntryEditTextV2

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.springframework.util.LinkedMultiValueMap

/**
 * Bundle key for the PIN to confirm; the update-mode flag uses a literal key that onCreate and
 * newInstance must spell the same way.
 */
private const val ARG_PARAM_PIN = "paramPin"

/**
 * A simple [Fragment] subclass.
 * Use the [ConfirmPinFragment.newInstance] factory method to
 * create an instance of this fragment.
 */

class ConfirmPinFragment : BaseRegistrationFragment() {
    /**
     * Set in onCreate from the arguments; if the fragment is created without arguments, any read
     * of it throws.
     */
    lateinit var paramPin: String
    var paramUpdateMode: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // !! throws if the bundle lacks the PIN key.
            paramPin = it.getString(ARG_PARAM_PIN)!!
            // Defaults to false, which is registration mode, when the key is absent.
            paramUpdateMode = it.getBoolean("paramUpdateMode")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val contentView = inflater.inflate(R.layout.fragment_confirm_pin, container, false)
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener({
            registrationHelper.onBack(this)
        })
        // Only registration mode recolours the title, so update mode keeps the layout's colour.
        if(!paramUpdateMode) {
            requireView().findViewById<TextView>(R.id.textViewTitle)?.setTextColor(Session.context.resources.getColor(R.color.primary_font_colour))
        }
        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener({
            // Compares the full entered text with the expected PIN; any difference, including a
            // shorter entry, flashes the field red and stays on this step.
            if(requireView().findViewById<PinEntryEditTextV2>(R.id.pinEntryView).text.toString() != paramPin) {
                requireView().findViewById<PinEntryEditTextV2>(R.id.pinEntryView).playRed()
            }
            else {
                if(paramUpdateMode) {
                    // The profile update carries only the pin field.
                    val map = LinkedMultiValueMap<String, String>()
                    map.add("pin", paramPin)
                    registrationHelper.showProgress()
                    GlobalScope.launch {
                        val response = RegistrationManager_.getInstance_(requireContext()).apiAction.updateUserProfile(map)
                        // Local copies change only after the server accepts, so the cached login
                        // data, stored pincode and server all hold the new PIN together.
                        if (response.isSuccess()) {
                            val loginResponse = Session.getInstance().loginResponse
                            loginResponse.loginData.pin = paramPin
                            Session.getInstance().setLoginResponse(loginResponse)
                            com.mm.neopanicguard.neopg.Storage.getInstance(requireActivity()).setPincode(paramPin)
                            // Closes the whole hosting activity rather than removing this
                            // fragment, which ends the update flow.
                            requireActivity().finish()
                        } else {
                            // Progress is hidden only on this failure path; the success path
                            // finishes the activity instead.
                            registrationHelper.hideProgress()
                            registrationHelper.presentAlert(response.flatError())
                        }
                    }
                }
                else {
                    // Registration mode records the PIN on the shared user data without any server
                    // call from this step.
                    RegistrationManager_.getInstance_(context).userData.pin = paramPin
                    // Removes only this step, returning to the one beneath it.
                    registrationHelper.removeFragment(this)
                }
            }
        })

        requireView().findViewById<PinEntryEditTextV2>(R.id.pinEntryView).setOnPinEnteredListener{
            // Hides the soft keyboard once all four digits are in.
            if(it.length == 4) {
                val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(pin: String, updateMode:Boolean) =
            ConfirmPinFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM_PIN, pin)
                    putBoolean("paramUpdateMode", updateMode)
                }
            }
    }
}
