/*
 * Edits the details of one family member, identified by an index into RegistrationManager's
 * familyMembers list that arrives in the arguments. Submit first checks the email locally: it must
 * be non-empty and must match Android's EMAIL_ADDRESS pattern. It then shows progress and asks
 * RegistrationManager to validate the email asynchronously. On success, validate() runs on the UI
 * thread, checks phone, first and last name, and copies the fields into the member at that index,
 * after which the fragment removes itself. Errors from either step are shown as alerts.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration.fragments

import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_

/**
 * Bundle key shared by newInstance, which writes the index, and onCreate, which reads it.
 */
internal const val ARG_PARAM_FAMILY_MEMBER_INDEX = "paramFamilyMemberIndex"

class FamilyMemberDetailsFragment : BaseRegistrationFragment() {
    /**
     * Stays 0 when no arguments are given; validate() uses it to index familyMembers, so it must
     * point at an existing entry.
     */
    var familyMemberIndex: Int = 0
    /**
     * Set by FamilyMembersFragment when it opens this screen for a slot.
     */
    var membersFragment: FamilyMembersFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Read in onCreate, so the index is known before the view is built.
            familyMemberIndex = it.getInt(ARG_PARAM_FAMILY_MEMBER_INDEX)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_register_family_member_details_v2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            val emailAddress = view.findViewById<EditText>(R.id.editTextEmailAddress).text
            // The empty check runs before the pattern check, so an empty field gets its own
            // message instead of "Invalid email".
            if (emailAddress.length == 0) {
                registrationHelper.presentAlert("Email can't be empty")
                return@setOnClickListener
            }
            if (!validEmail(emailAddress.toString())) {
                registrationHelper.presentAlert("Invalid email")
                return@setOnClickListener
            }
            // Progress is shown before the asynchronous request, and both callback paths hide it
            // again.
            registrationHelper.showProgress()
            RegistrationManager_.getInstance_(activity)
                    .performEmailValidation(emailAddress.toString(), object : RegistrationManager.Callback {
                        override fun onSuccess() {
                            // validate() reads views and may show alerts, so the success path
                            // posts to the UI thread first.
                            requireActivity().runOnUiThread {
                                registrationHelper.hideProgress()
                                // On failure validate() has already shown its alert, and the
                                // fragment stays open for correction.
                                if(validate()) {
                                    registrationHelper.removeFragment(this@FamilyMemberDetailsFragment)
                                }
                            }
                        }

                        override fun onError(errMsg: String) {
                            // The callback may arrive off the main thread; both calls post their
                            // UI work to it themselves.
                            registrationHelper.hideProgress()
                            registrationHelper.presentAlert(errMsg)
                        }
                    })
        }
        view.findViewById<Button>(R.id.buttonBack).setOnClickListener {
            // Back goes through the activity's back handling here, whereas CreatePinFragment calls
            // registrationHelper.onBack.
            requireActivity().onBackPressed()
        }

        // Numeric input type for the phone field; the name fields capitalise each word, and the
        // email field uses the email-address text variation.
        view.findViewById<EditText>(R.id.editTextPhone).inputType =
                InputType.TYPE_CLASS_NUMBER
        view.findViewById<EditText>(R.id.editTextFirstName).inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        view.findViewById<EditText>(R.id.editTextLastName).inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        view.findViewById<EditText>(R.id.editTextEmailAddress).inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    }

    /**
     * Checks phone, then first name, then last name, and stops at the first empty one with its
     * alert. For example, an empty phone and an empty first name produce only the phone alert. The
     * member is written only when all three pass, and the method then returns true.
     */
    fun validate(): Boolean {
        var text = view?.findViewById<EditText>(R.id.editTextPhone)?.text
        if (text!!.length == 0) {
            registrationHelper.presentAlert("Phone number can't be empty")
            return false
        }
        text = view?.findViewById<EditText>(R.id.editTextFirstName)?.text
        if (text!!.length == 0) {
            registrationHelper.presentAlert("First name can't be empty")
            return false
        }
        text = view?.findViewById<EditText>(R.id.editTextLastName)?.text
        if (text!!.length == 0) {
            registrationHelper.presentAlert("Last name can't be empty")
            return false
        }
        // Properties are set on the list element itself, so nothing is written back into the list
        // afterwards.
        val member = RegistrationManager_.getInstance_(activity).familyMembers[familyMemberIndex]
        member.firstName = view?.findViewById<EditText>(R.id.editTextFirstName)?.text.toString()
        member.lastName = view?.findViewById<EditText>(R.id.editTextLastName)?.text.toString()
        // The country code is not entered on this screen; it is copied from the registering user's
        // own data.
        member.countryCode = RegistrationManager_.getInstance_(context).userData.countryCode
        member.email = view?.findViewById<EditText>(R.id.editTextEmailAddress)?.text.toString()
        member.phoneNumber = view?.findViewById<EditText>(R.id.editTextPhone)?.text.toString()
        val familyMembers = RegistrationManager_.getInstance_(activity).familyMembers
        return true
    }

    private fun validEmail(email: String): Boolean {
        // matches() requires the whole string to fit the pattern, so an address followed by extra
        // text fails.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    companion object {
        @JvmStatic
        fun newInstance(familyMemberIndex: Int) =
            FamilyMemberDetailsFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PARAM_FAMILY_MEMBER_INDEX, familyMemberIndex)
                }
            }
    }
}
