/*
 * Collects a family member's phone number, first name, last name and email, and saves them onto
 * RegistrationManager's selectedFamilyMember. The Next button checks the email locally, then
 * passes it to performEmailValidation. Only when that succeeds does validate() check the other
 * fields, copy all four values onto the selected member and close the screen with a back press.
 * Each field is read through the editText id inside its RegistrationTextInputView.
 */
package com.mm.neopanicguard.neopg.newregistration

import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatEditText
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.newregistration.views.RegistrationTextInputView

class FamilyMemberDetailsFragment : BaseRegistrationFragment() {
    var membersFragment: FamilyMembersFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_register_family_member_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Checks run in order: empty email, then the email pattern, then performEmailValidation.
        // The first failure shows an alert and stops, so phone and names are not checked until the
        // email has passed all three.
        requireView().findViewById<Button>(R.id.buttonNext).setOnClickListener {
            val emailText = requireView().findViewById<RegistrationTextInputView>(R.id.emailViewRegister)
                .findViewById<AppCompatEditText>(R.id.editText).text!!
            if (emailText.isEmpty()) {
                registrationHelper.presentAlert("Email can't be empty")
                return@setOnClickListener
            }
            if (!validEmail(emailText.toString())) {
                registrationHelper.presentAlert("Invalid email")
                return@setOnClickListener
            }

            // Both callbacks hide the progress before doing anything else, so the alert or the
            // back press runs with the progress already hidden.
            registrationHelper.showProgress()
            RegistrationManager_.getInstance_(activity).performEmailValidation(
                emailText.toString(),
                object : RegistrationManager.Callback {
                    override fun onSuccess() {
                        registrationHelper.hideProgress()
                        // When validate() returns false, the screen stays open with the entered
                        // values, and the alert names only the first empty field.
                        if (validate()) {
                            // runOnUiThread runs the back press at once if already on the UI
                            // thread, otherwise posts it there.
                            activity!!.runOnUiThread { activity!!.onBackPressed() }
                        }
                    }

                    override fun onError(error: String) {
                        registrationHelper.hideProgress()
                        registrationHelper.presentAlert(error)
                    }
                })
        }

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            requireActivity().onBackPressed()
        }

        // The phone field takes digits only, the name fields capitalise each word, and the email
        // field uses the email-address variation.
        requireView().findViewById<RegistrationTextInputView>(R.id.phoneNumberView)
            .findViewById<AppCompatEditText>(R.id.editText).inputType = InputType.TYPE_CLASS_NUMBER
        requireView().findViewById<RegistrationTextInputView>(R.id.firstNameViewRegister)
            .findViewById<AppCompatEditText>(R.id.editText).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        requireView().findViewById<RegistrationTextInputView>(R.id.lastNameViewRegister)
            .findViewById<AppCompatEditText>(R.id.editText).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        requireView().findViewById<RegistrationTextInputView>(R.id.emailViewRegister)
            .findViewById<AppCompatEditText>(R.id.editText).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    }

    /**
     * Returns false at the first empty field, checked in the order phone, first name, last name,
     * with an alert for it. Nothing is written unless all three pass, so a failed check leaves
     * selectedFamilyMember unchanged.
     */
    fun validate(): Boolean {
        val phoneText = requireView().findViewById<RegistrationTextInputView>(R.id.phoneNumberView)
            .findViewById<AppCompatEditText>(R.id.editText).text!!
        if (phoneText.isEmpty()) {
            registrationHelper.presentAlert("Phone number can't be empty")
            return false
        }

        val firstNameText = requireView().findViewById<RegistrationTextInputView>(R.id.firstNameViewRegister)
            .findViewById<AppCompatEditText>(R.id.editText).text!!
        if (firstNameText.isEmpty()) {
            registrationHelper.presentAlert("First name can't be empty")
            return false
        }

        val lastNameText = requireView().findViewById<RegistrationTextInputView>(R.id.lastNameViewRegister)
            .findViewById<AppCompatEditText>(R.id.editText).text!!
        if (lastNameText.isEmpty()) {
            registrationHelper.presentAlert("Last name can't be empty")
            return false
        }

        // FamilyMembersFragment sorts members into filled and empty rows by whether firstName is
        // empty, and a successful save here always stores a non-empty first name.
        val currentRegisteringMember = RegistrationManager_.getInstance_(activity).selectedFamilyMember
        currentRegisteringMember.firstName = requireView().findViewById<RegistrationTextInputView>(R.id.firstNameViewRegister)
            .findViewById<AppCompatEditText>(R.id.editText).text.toString()
        currentRegisteringMember.lastName = requireView().findViewById<RegistrationTextInputView>(R.id.lastNameViewRegister)
            .findViewById<AppCompatEditText>(R.id.editText).text.toString()
        currentRegisteringMember.email = requireView().findViewById<RegistrationTextInputView>(R.id.emailViewRegister)
            .findViewById<AppCompatEditText>(R.id.editText).text.toString()
        currentRegisteringMember.phoneNumber = requireView().findViewById<RegistrationTextInputView>(R.id.phoneNumberView)
            .findViewById<AppCompatEditText>(R.id.editText).text.toString()

        return true
    }

    private fun validEmail(email: String): Boolean {
        return (Patterns.EMAIL_ADDRESS.matcher(email).matches())
    }

    companion object {
        @JvmStatic
        fun newInstance(): FamilyMemberDetailsFragment {
            return FamilyMemberDetailsFragment()
        }
    }

}
