/*
 * Lets the user set a new password. On submit, the password field is checked by a composed
 * validator and then compared with the confirmation field. It is then sent as a single form field
 * to the profile update API from a coroutine. On success the password is also saved to local
 * storage and the host activity closes; on failure the progress indicator is hidden and the
 * returned error is shown. The validator composer is built in onCreateView, so that method must
 * run before the submit handler can fire.
 */
package com.mm.neopanicguard.neopg.registrationv2.updatelogindetails.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.Storage
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.registration.validator.NonEmptyValidator
import com.mm.neopanicguard.neopg.registration.validator.PasswordValidator
import com.mm.neopanicguard.neopg.registration.validator.ValidatorsComposer
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.BaseRegistrationFragment

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.springframework.util.LinkedMultiValueMap
import org.springframework.util.MultiValueMap

class UpdatePasswordFragment : BaseRegistrationFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): UpdatePasswordFragment {
            return UpdatePasswordFragment()
        }
    }

    /**
     * Nullable because it is built in onCreateView rather than at construction; the submit handler
     * dereferences it with !!, so it relies on onCreateView having already run.
     */
    private var passwordComposer: ValidatorsComposer<String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Pairs a non-empty check with the password rule check; when isValid fails, the submit
        // handler shows the composer's errorMessage.
        passwordComposer = ValidatorsComposer<String>(
            NonEmptyValidator(resources),
            PasswordValidator(inflater.context.resources)
        )
        return inflater.inflate(R.layout.fragment_update_password_2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this)
        }
        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            if (!passwordComposer!!.isValid(requireView().findViewById<EditText>(R.id.editTextPassword).text.toString())) {
                registrationHelper.presentAlert(passwordComposer!!.errorMessage)
                return@setOnClickListener
            }
            // Compared only after the validator passes, so a mismatch alert appears only for an
            // otherwise acceptable password; the confirmation field is never run through the
            // validators.
            if (requireView().findViewById<EditText>(R.id.editTextPassword).text.toString() !=
                requireView().findViewById<EditText>(R.id.editTextConfirmPassword).text.toString()) {
                registrationHelper.presentAlert(getString(R.string.password_field_error_match))
                return@setOnClickListener
            }

            // The request body carries one entry, keyed "password", holding the field's current
            // text.
            val params: MultiValueMap<String, String> = LinkedMultiValueMap()
            params.add("password", requireView().findViewById<EditText>(R.id.editTextPassword).text.toString())

            registrationHelper.showProgress()

            GlobalScope.launch {
                val result = RegistrationManager_.getInstance_(requireContext()).apiAction.updateUserProfile(params)
                if (result.isSuccess()) {
                    // The field is read again here rather than captured before launch, so the
                    // stored value is whatever the field holds when the response arrives.
                    Storage.getInstance(requireActivity()).setPass(
                        requireView().findViewById<EditText>(R.id.editTextPassword).text.toString())
                    requireActivity().finish()
                } else {
                    registrationHelper.hideProgress()
                    registrationHelper.presentAlert(result.flatError())
                }
            }
        }
    }
}
