/*
 * Shows a form for inviting a new user, or for viewing and editing an existing invite when an
 * InviteUserModel is passed through newInstance. onCreate reads that model from the arguments.
 * onViewCreated first sets default visibilities, then overrides them from the invite's
 * registration status and the app settings, fills the fields, and wires every button. Submit runs
 * validate, which returns a model only when all fields pass, then calls InviteUsersViewModel to
 * create or update on the IO dispatcher. Revoke, and the delete hint's confirm button, both lead
 * to actualRevoke.
 */
package com.mm.neopanicguard.neopg.inviteusers

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.hbb20.CountryCodePicker
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.util.EmailValidation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.jetbrains.anko.backgroundDrawable

/**
 * Argument key for the invite model; its text matches the literal key that newInstance writes and
 * onCreate reads.
 */
const val ARG_USER_MODEL = "user_model"

class AddNewUserFragment : BaseInviteFragment() {

    /**
     * Null means the form creates a new invite; non-null means it shows that invite and updates or
     * deletes it by its id.
     */
    private var paramUserModel: InviteUserModelResponse.InviteUserModel? = null

    companion object {

        /**
         * This is the only path into edit mode; a fragment built without arguments leaves
         * paramUserModel null and runs in create mode.
         */
        @JvmStatic
        fun newInstance(userModel: InviteUserModelResponse.InviteUserModel) =
            AddNewUserFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("user_model", userModel)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing entry leave paramUserModel null; a stored value of
        // another type would fail the cast.
        arguments?.let {
            (it.getSerializable("user_model"))?.let {
                paramUserModel = (it as InviteUserModelResponse.InviteUserModel)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_new_user, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<CountryCodePicker>(R.id.countryCode)?.apply {
            showNameCode(false)
        }
        // countryCodes is a comma-separated list of name codes that limits the picker, and its
        // first entry becomes the default, e.g. "gb,ie" selects "gb"; an empty string only sets
        // the empty list and keeps the picker's own default.
        RegistrationManager_.getInstance_(context).countryCodes.let { cc ->
            requireView().findViewById<CountryCodePicker>(R.id.countryCode)?.apply {
                setCustomMasterCountries(cc)
                if (cc.isNotEmpty()) {
                    setCountryForNameCode(cc.split(",")[0])
                }
            }
        }

        // Defaults for create mode: editable form shown, read-only layout hidden. The
        // paramUserModel block below runs afterwards and may override them, so this order must
        // stay.
        requireView().findViewById<LinearLayout>(R.id.linearLayoutMain)?.apply {
            visibility = View.VISIBLE
        }
        requireView().findViewById<LinearLayout>(R.id.linearLayoutReadonly)?.apply {
            visibility = View.GONE
        }

        requireView().findViewById<TextView>(R.id.textViewTitle)?.setText(
            if (paramUserModel == null) {
                getString(R.string.add_new_user)
            } else {
                getString(R.string.view_user_invite)
            }
        )

        requireView().findViewById<FrameLayout>(R.id.statusView)?.apply {
            visibility = View.GONE
        }
        requireView().findViewById<Button>(R.id.buttonRevoke)?.apply {
            visibility = View.GONE
        }

        // Everything in this block applies only to an existing invite; isRegistered other than 0
        // is treated as active and 0 as pending.
        paramUserModel?.let { it ->
            requireView().findViewById<FrameLayout>(R.id.statusView)?.apply {
                visibility = View.VISIBLE
            }?.apply {
                backgroundDrawable = ContextCompat.getDrawable(
                    requireContext(),
                    if (it.isRegistered != 0) {
                        R.drawable.bg_invite_user_status_active
                    } else {
                        R.drawable.bg_invite_user_status_pending
                    }
                )
            }
            requireView().findViewById<TextView>(R.id.textViewStatus)?.text =
                getString(R.string.invite_status) + " " + (if (it.isRegistered != 0) {
                    getString(R.string.status_active)
                } else {
                    getString(R.string.status_pending)
                })
            requireView().findViewById<Button>(R.id.buttonSubmit)
                ?.setText(if (it.isRegistered != 0) R.string.add else R.string.confirm_edits)

            // If settingsData or its data is null this whole block is skipped, so the revoke
            // button stays hidden and the submit button stays visible.
            RegistrationManager_.getInstance_(requireContext()).settingsData?.data?.let { setings ->
                if (it.isRegistered == 0 || setings.allowInviteUsersDeletion != 0) {//pending invite, or deletion allowed
                    requireView().findViewById<Button>(R.id.buttonRevoke)?.apply {
                        visibility = View.VISIBLE
                    }
                }
                if (it.isRegistered != 0) {//RegistrationStatus = active
                    // Active and deletable: the fields switch to read-only text views and the
                    // revoke button is relabelled as delete.
                    if (setings.allowInviteUsersDeletion != 0) {//AllowInviteUsersDeletion = true
                        requireView().findViewById<LinearLayout>(R.id.linearLayoutMain)?.apply {
                            visibility = View.GONE
                        }
                        requireView().findViewById<LinearLayout>(R.id.linearLayoutReadonly)?.apply {
                            visibility = View.VISIBLE
                        }
                        requireView().findViewById<Button>(R.id.buttonRevoke)?.setText(R.string.delete_user)
                    } else {//AllowInviteUsersDeletion = false
                        requireView().findViewById<ConstraintLayout>(R.id.hintViewNoEdit)?.apply {
                            visibility =
                                if (InviteUsersViewModel.hintNoEditDoNotShow) View.GONE else View.VISIBLE
                        }
                        requireView().findViewById<LinearLayout>(R.id.linearLayoutMain)?.apply {
                            visibility = View.VISIBLE
                        }
                        requireView().findViewById<LinearLayout>(R.id.linearLayoutReadonly)?.apply {
                            visibility = View.GONE
                        }
                        requireView().findViewById<ScrollView>(R.id.scrollView2)?.apply {
                            isClickable = false
                            isFocusable = false
                            this.alpha = 0.5f
                        }
                    }
                    // Active users are never submitted from here, whichever deletion setting
                    // applies.
                    requireView().findViewById<Button>(R.id.buttonSubmit)?.apply {
                        visibility = View.GONE
                    }
                }
            }
            //fill out
            val mobileCountryCode =
                it.mobileCountryCode.replace("+", "").toInt()

            // Dial code 44 is selected by the name code "gb" rather than by phone code, so the
            // picker is pinned to that one country.
            if (mobileCountryCode == 44) {
                requireView().findViewById<CountryCodePicker>(R.id.countryCode)?.apply {
                    setCountryForNameCode("gb")
                }
            } else {
                requireView().findViewById<CountryCodePicker>(R.id.countryCode)?.apply {
                    setCountryForPhoneCode(mobileCountryCode)
                }
            }

            // Each value is written to both the editable field and its read-only twin, so
            // whichever layout is visible shows the data.
            listOf(
                requireView().findViewById<EditText>(R.id.editTextFirstName),
                requireView().findViewById<TextView>(R.id.textViewFirstName)
            ).forEach {
                it.text = this@AddNewUserFragment.paramUserModel?.firstname
            }
            listOf(
                requireView().findViewById<EditText>(R.id.editTextLastName),
                requireView().findViewById<TextView>(R.id.textViewLastName)
            ).forEach {
                it?.text = this@AddNewUserFragment.paramUserModel?.lastname
            }
            listOf(
                requireView().findViewById<EditText>(R.id.editTextEmailAddress),
                requireView().findViewById<TextView>(R.id.textViewEmailAddress)
            ).forEach {
                it?.text = this@AddNewUserFragment.paramUserModel?.email
            }
            // The stored phone includes the dial code, which is removed for display, e.g.
            // "+447700900123" with code "+44" shows "7700900123"; replace removes every occurrence
            // of the code.
            listOf(
                requireView().findViewById<EditText>(R.id.editTextPhone),
                requireView().findViewById<TextView>(R.id.textViewPhone)
            ).forEach { textView ->
                textView?.text =
                    it.mobilePhone.replace(it.mobileCountryCode, "")
            }
            requireView().findViewById<TextView>(R.id.textViewCountryCode)?.apply {
                text = this@AddNewUserFragment.paramUserModel?.mobileCountryCode
            }
        }

        // Create or update is chosen by whether paramUserModel is set; in both branches a null
        // from validate means a field was highlighted and nothing is sent.
        requireView().findViewById<Button>(R.id.buttonSubmit)
            .setOnClickListener { view: View? ->
                //validation
                paramUserModel?.let {
                    //update
                    validate()?.let {
                        showProgress(null)
                        // validate builds a fresh model from the form, so the existing invite's id
                        // is copied in for the update to target it.
                        it.id = paramUserModel!!.id
                        lifecycleScope.launch(Dispatchers.IO) {
                            val res = InviteUsersViewModel.updateUser(it)
                            // Progress is hidden on the main thread whatever the result; on
                            // success the screen pops back, and on failure the exception's message
                            // is passed to presentAlert.
                            launch(Dispatchers.Main) {
                                hideProgress()
                            }
                            if (res.isSuccess) {
                                launch(Dispatchers.Main) {
                                    requireActivity().onBackPressed()
                                }
                            } else {
                                res.exceptionOrNull()?.let {
                                    presentAlert(it.localizedMessage)
                                }
                            }
                        }
                    }
                } ?: run {
                    //create
                    validate()?.let {
                        showProgress(null)

                        lifecycleScope.launch(Dispatchers.IO) {
                            val res = InviteUsersViewModel.createUser(it)
                            launch(Dispatchers.Main) {
                                hideProgress()
                            }
                            if (res.isSuccess) {
                                launch(Dispatchers.Main) {
                                    requireActivity().onBackPressed()
                                }
                            } else {
                                res.exceptionOrNull()?.let {
                                    presentAlert(it.localizedMessage)
                                }
                            }
                        }
                    }
                }
            }

        // Only pending invites ask for confirmation first; active users are deleted at once.
        requireView().findViewById<Button>(R.id.buttonRevoke)
            .setOnClickListener { view: View? ->
                // pending invites ask for confirmation unless the hint was dismissed
                if (paramUserModel?.isRegistered == 0 && !InviteUsersViewModel.hintRevokeDoNotShow) {
                    requireView().findViewById<ConstraintLayout>(R.id.hintViewDelete)
                        ?.apply {
                            visibility = View.VISIBLE
                        }
                } else {
                    actualRevoke()
                }
            }

        requireView().findViewById<Button>(R.id.buttonBack)
            .setOnClickListener { view: View? ->
                requireActivity().onBackPressed()
            }
        // Toggles the shared flag and mirrors it on the row's checkbox, so the no-edit hint stays
        // hidden in later visits while the flag is set.
        requireView().findViewById<LinearLayout>(R.id.hintNoEditDoNotShow)
            .setOnClickListener { view: View ->
                InviteUsersViewModel.hintNoEditDoNotShow =
                    !InviteUsersViewModel.hintNoEditDoNotShow
                view.findViewById<CheckBox>(com.mm.hollieguard.R.id.terms_check)?.isChecked =
                    InviteUsersViewModel.hintNoEditDoNotShow
            }
        // Submit and close on the no-edit hint only hide it; they change no data.
        requireView().findViewById<ConstraintLayout>(R.id.hintViewNoEdit)
            .findViewById<View>(com.mm.hollieguard.R.id.button_submit)
            .setOnClickListener { view: View ->
                requireView().findViewById<ConstraintLayout>(R.id.hintViewNoEdit)
                    ?.apply {
                        visibility = View.GONE
                    }
            }
        requireView().findViewById<ConstraintLayout>(R.id.hintViewNoEdit)
            .findViewById<View>(com.mm.hollieguard.R.id.button_close)
            .setOnClickListener { view: View ->
                requireView().findViewById<ConstraintLayout>(R.id.hintViewNoEdit)
                    ?.apply {
                        visibility = View.GONE
                    }
            }


        // Same toggle as the no-edit row, for the revoke confirmation; the flag is read by the
        // revoke button handler above.
        requireView().findViewById<LinearLayout>(R.id.hintRevokeDoNotShow)
            .setOnClickListener { view: View ->
                InviteUsersViewModel.hintRevokeDoNotShow =
                    !InviteUsersViewModel.hintRevokeDoNotShow
                view.findViewById<CheckBox>(com.mm.hollieguard.R.id.terms_check)?.isChecked =
                    InviteUsersViewModel.hintRevokeDoNotShow
            }
        // Confirming the delete hint hides it and runs the actual deletion.
        requireView().findViewById<ConstraintLayout>(R.id.hintViewDelete)
            .findViewById<View>(com.mm.hollieguard.R.id.button_submit)
            .setOnClickListener { view: View ->
                requireView().findViewById<ConstraintLayout>(R.id.hintViewDelete)
                    ?.apply {
                        visibility = View.GONE
                    }
                actualRevoke()
            }
        requireView().findViewById<ConstraintLayout>(R.id.hintViewDelete)
            .findViewById<View>(com.mm.hollieguard.R.id.button_close)
            .setOnClickListener { view: View ->
                requireView().findViewById<ConstraintLayout>(R.id.hintViewDelete)
                    ?.apply {
                        visibility = View.GONE
                    }
            }

    }

    /**
     * Deletes the invite by its id and, like submit, pops back on success or alerts with the error
     * message; it does nothing in create mode.
     */
    private fun actualRevoke() {
        paramUserModel?.let {
            val userId = it.id
            showProgress(null)

            lifecycleScope.launch(Dispatchers.IO) {
                val res = InviteUsersViewModel.deleteUser(userId)
                launch(Dispatchers.Main) {
                    hideProgress()
                }
                if (res.isSuccess) {
                    launch(Dispatchers.Main) {
                        requireActivity().onBackPressed()
                    }
                } else {
                    res.exceptionOrNull()?.let {
                        presentAlert(it.localizedMessage)
                    }
                }
            }
        }
    }

    /**
     * Scrolls a field into view only when none of it is on screen, so a field that is already
     * partly visible is left in place.
     */
    private fun scrollOnlyIfViewIsNotVisible(view: View) {
        val scrollBounds = Rect()
        requireView().findViewById<ScrollView>(R.id.scrollView2).getDrawingRect(scrollBounds)

        // getLocalVisibleRect returns false when no part of the view is visible.
        if (!view.getLocalVisibleRect(scrollBounds)) {
            requireView().findViewById<ScrollView>(R.id.scrollView2).smoothScrollTo(0, view.top)
        }
    }

    /**
     * Checks first name, last name, phone and email in that order and highlights only the first
     * failing field; returns null on any failure, otherwise a new model without an id.
     */
    fun validate(): InviteUserModelResponse.InviteUserModel? {
        var result: InviteUserModelResponse.InviteUserModel? = null
        // The comparison with false is true for null or empty text, so a missing text counts as
        // empty.
        if (requireView().findViewById<EditText>(R.id.editTextFirstName).text?.isEmpty() != false) {
            playRed(requireView().findViewById<EditText>(R.id.editTextFirstName))
            scrollOnlyIfViewIsNotVisible(requireView().findViewById<EditText>(R.id.editTextFirstName))
        } else if (requireView().findViewById<EditText>(R.id.editTextLastName).text?.isEmpty() != false) {
            playRed(requireView().findViewById<EditText>(R.id.editTextLastName))
            scrollOnlyIfViewIsNotVisible(requireView().findViewById<EditText>(R.id.editTextLastName))
        } else if (requireView().findViewById<EditText>(R.id.editTextPhone).text?.isEmpty() != false ||
            requireView().findViewById<EditText>(R.id.editTextPhone).length() < 8
        ) {
            playRed(requireView().findViewById<EditText>(R.id.editTextPhone))
            scrollOnlyIfViewIsNotVisible(requireView().findViewById<EditText>(R.id.editTextPhone))
        } else if (requireView().findViewById<EditText>(R.id.editTextEmailAddress)?.text == null
            || !EmailValidation.isValidEmail(requireView().findViewById<EditText>(R.id.editTextEmailAddress)?.text)
        ) {
            playRed(requireView().findViewById<EditText>(R.id.editTextEmailAddress))
            scrollOnlyIfViewIsNotVisible(requireView().findViewById<EditText>(R.id.editTextEmailAddress))
        } else {
            // The dial code is saved with a leading plus, e.g. picker code 44 gives "+44", while
            // the phone is saved exactly as typed, without the dial code.
            result = InviteUserModelResponse.InviteUserModel(
                "+${
                    requireView().findViewById<CountryCodePicker>(
                        R.id.countryCode
                    ).selectedCountryCode
                }",
                requireView().findViewById<EditText>(R.id.editTextFirstName).text.toString(),
                requireView().findViewById<EditText>(R.id.editTextLastName).text.toString(),
                requireView().findViewById<EditText>(R.id.editTextEmailAddress)
                    .text.toString(),
                requireView().findViewById<EditText>(R.id.editTextPhone).text.toString()
            )
        }
        return result
    }
}
