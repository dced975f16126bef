/*
 * Collects an email and a password with its confirmation on one registration screen. Each field is
 * validated when it loses focus or its keyboard action fires, and a hint is shown beside it.
 * onCreateView builds the email and password validator composers, then onViewCreated binds the
 * views before attaching listeners that dereference them. The Confirm button re-runs every check,
 * requires the terms box and passes a new UserData to nextFragmentListener. Terms and privacy
 * links in the terms text are rewritten into spans that open URLs from the session's registration
 * settings.
 */
package com.mm.neopanicguard.neopg.registration.fragment.emailconfirm

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.objects.registration.RegistrationSettings
import com.mm.neopanicguard.neopg.registration.UserData
import com.mm.neopanicguard.neopg.registration.fragment.BaseRegistryFragment
import com.mm.neopanicguard.neopg.registration.fragment.FocusLostListener
import com.mm.neopanicguard.neopg.registration.fragment.RegistryField
import com.mm.neopanicguard.neopg.registration.fragment.vehicle.HelpDialog
import com.mm.neopanicguard.neopg.registration.validator.EmailValidator
import com.mm.neopanicguard.neopg.registration.validator.NonEmptyValidator
import com.mm.neopanicguard.neopg.registration.validator.PasswordValidator
import com.mm.neopanicguard.neopg.registration.validator.ValidatorsComposer

class EmailConfirmFragment : BaseRegistryFragment() {

    companion object {
        const val TAG = "EmailConfirmFragment"
    }

    /**
     * These views are looked up in findViews and read with !!, so none of them may be touched
     * before onViewCreated has run it.
     */
    private var etSetPassword: EditText? = null
    private var etConfirmPassword: EditText? = null
    private var etEmail: EditText? = null

    /**
     * Created in onCreateView, and their errorMessage is read right after a failed isValid to fill
     * a hint.
     */
    private var emailComposer: ValidatorsComposer<String>? = null
    private var passwordComposer: ValidatorsComposer<String>? = null

    private var btnConfirm: Button? = null
    private var chTerms: CheckBox? = null
    private var cbPromoContent: CheckBox? = null
    private var passwordLayout: PasswordLayout? = null
    /**
     * Last accepted email and password. They live on the fragment rather than the view, so
     * setEmailView can put the email back when the view is rebuilt, and processEmail clears email
     * whenever validation fails.
     */
    private var email = ""
    private var password = ""

    override fun onCreateView(
            inflater: LayoutInflater,
            parent: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Built before inflating because the validators need resources and a context, and every
        // listener set up later relies on these being non-null.
        emailComposer = ValidatorsComposer(NonEmptyValidator(resources), EmailValidator(inflater.context))
        passwordComposer = ValidatorsComposer(NonEmptyValidator(resources), PasswordValidator(inflater.context.resources))
        return inflater.inflate(R.layout.fragment_email_confirm, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // findViews must come first, because every later step reads passwordLayout, the edit texts
        // or the check boxes through !!.
        findViews(view)
        setTvHelp()
        setEmailView(view)
        setPasswordView()
        setConfirmPasswordView()
        setTermSwitcherListener()
    }

    private fun setTvHelp() {
        val tvValidationHintConfirmButton = passwordLayout!!.findViewById<TextView>(R.id.tvValidationHint)
        // Tapping the password hint opens a tip anchored to that hint view, which a touch outside
        // dismisses.
        tvValidationHintConfirmButton.setOnClickListener { view ->
            val context = view.context
            val tipWindow = HelpDialog(context)
                    .setLayoutResourceId(R.layout.layout_tip_help_horizontal)
                    .setBackgroundColor(context.resources.getColor(R.color.white))
                    .setLocationByAttachedView(tvValidationHintConfirmButton)
                    .setGravity(Gravity.CENTER_HORIZONTAL)
                    .setTouchOutsideDismiss(true)
                    .setMatchParent(false)
                    .setMarginLeftAndRight(24, 24)
                    .setOutsideColor(context.resources.getColor(R.color.outside_color_trans))
            tipWindow.setHintString("Password should contain a minimum of 10 characters including 1 special character (eg. &@*), 1 number and 1 Uppercase character.")
            tipWindow.show()
        }
    }

    //region INIT VIEWS
    private fun findViews(rootView: View) {
        passwordLayout = rootView.findViewById(R.id.passwordLayout)
        btnConfirm = rootView.findViewById(R.id.btnConfirm)
        btnConfirm!!.isEnabled = true
        btnConfirm!!.setOnClickListener { confirmAndGoNextFragment() }
        etSetPassword = passwordLayout!!.findViewById(R.id.etSetPassword)
        etConfirmPassword = passwordLayout!!.findViewById(R.id.etConfirmPassword)
        chTerms = rootView.findViewById(com.mm.hollieguard.R.id.cbTerms)
        cbPromoContent = rootView.findViewById(com.mm.hollieguard.R.id.cbPromoContent)
    }

    //endregion
    private fun confirmAndGoNextFragment() {
        // Checks run in order and any failure returns silently, since only the focus and editor
        // listeners update the hints. The terms box must be checked, both password fields must
        // pass the password rules and be equal, and the trimmed email must pass.
        if (!isAllDataValid()) return
        if (!passwordComposer!!.isValid(etSetPassword!!.text.toString())) return
        if (!passwordComposer!!.isValid(etConfirmPassword!!.text.toString())) return
        // Compares the raw texts directly, whereas processPassConfirmation relies on
        // passwordLayout.isPasswordsMatch.
        if (etConfirmPassword!!.text.toString() != etSetPassword!!.text.toString()) return
        if (!emailComposer!!.isValid(etEmail!!.text.toString().trim())) return
        password = etSetPassword!!.text.toString()
        // Trimming here drops only outer spaces, while processEmail removes every space, so "a
        // @b.c" keeps its inner space on this path.
        email = etEmail!!.text.toString().trim()

        val userData = UserData()
        userData.email = email
        userData.password = password
        // Set to true outright because the isAllDataValid check above lets the method get here
        // only when the terms box is checked.
        userData.isTermsAccepted = true
        userData.isContentReceiveAccepted = cbPromoContent!!.isChecked

        // Only email, password and the two consent flags are filled, and every other UserData
        // field keeps its default.
        nextFragmentListener.onCompletingFragment(userData)
    }


    //region WATCH VIEWS

    private fun setEmailView(view: View) {
        val emailContainer = view.findViewById<RegistryField>(R.id.rfEmail)
        etEmail = emailContainer.findViewById(R.id.etField)
        val tvValidationHintEmail = emailContainer.findViewById<TextView>(R.id.tvValidationHint)
        // Restores an email accepted earlier on this fragment instance when its view is recreated.
        if (email.isNotEmpty())
            etEmail!!.setText(email)
        requestFocusTo(etEmail)
        // Only the Done action validates and is consumed, and returning false lets other actions
        // fall through to default handling.
        etEmail!!.setOnEditorActionListener(label@{ _, actionId, _ ->
            val s = etEmail!!.text
            val isProcessed = actionId == EditorInfo.IME_ACTION_DONE
            if (isProcessed) processEmail(tvValidationHintEmail, s)
            return@label isProcessed
        })
        // Leaving the email container also validates, so the hint updates without pressing Done.
        emailContainer.setFocusLostListener(FocusLostListener { processEmail(tvValidationHintEmail, etEmail!!.text) })
    }

    private fun setPasswordView() {
        passwordLayout!!.setPassFocusLostListener { processPassword(etSetPassword!!.text) }
        etSetPassword!!.setOnEditorActionListener(label@{ _, actionId, _ ->
            val s = etSetPassword!!.text
            // Next or Done both validate, and returning true consumes those actions.
            val isProcessed = actionId == EditorInfo.IME_ACTION_NEXT|| actionId == EditorInfo.IME_ACTION_DONE
            if (isProcessed)
                processPassword(s)
            return@label isProcessed
        })
    }

    private fun setConfirmPasswordView() {
        passwordLayout!!.setPassConfirmFocusLostListener {
            processPassConfirmation(etConfirmPassword!!.text)
        }
        etConfirmPassword!!.setOnEditorActionListener(label@{ _, actionId, _ ->
            val s = etConfirmPassword!!.text
            val isProcessed = actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE
            if (isProcessed) processPassConfirmation(s)
            return@label isProcessed
        })
    }

    private fun processEmail(tvValidationHint: TextView, email: Editable?) {
        val text = email.toString().replace(" ", "")
        if (email != null && emailComposer!!.isValid(text)) {
            setValidationHint(tvValidationHint, R.string.valid_email, true)
            // switchFocus moves focus only while terms is unchecked and otherwise calls
            // confirmButtonEnable.
            switchFocus(etSetPassword)
            this.email = text
        } else {
            this.email = ""
            setValidationHint(tvValidationHint, emailComposer!!.errorMessage, false)
        }
    }

    private fun processPassword(password: Editable?) {
        val tvPassword = passwordLayout!!.findViewById<TextView>(R.id.tvSetPasswordValidate)
        // A null text leaves the hint as it was.
        if (password == null) return
        if (!passwordComposer!!.isValid(password.toString())) {
            setValidationHint(tvPassword, passwordComposer!!.errorMessage, false)
        } else {
            setValidationHint(tvPassword, getString(R.string.password_field_valid), true)
            switchFocus(etConfirmPassword)
        }
    }

    private fun processPassConfirmation(password: Editable?) {
        val tvPasswordConfirm = passwordLayout!!.findViewById<TextView>(R.id.tvConfirmPasswordValidate)
        if (password == null) return
        if (!passwordComposer!!.isValid(password.toString())) {
            setValidationHint(tvPasswordConfirm, passwordComposer!!.errorMessage, false)
        } else {
            // Whether the two passwords match is decided by passwordLayout, not by comparing the
            // Editable passed in.
            if (!passwordLayout!!.isPasswordsMatch) {
                setValidationHint(tvPasswordConfirm, getString(R.string.password_field_error_match), false)
            } else {
                setValidationHint(tvPasswordConfirm, getString(R.string.password_field_valid), true)
                // Only a confirmation that passes the rules and matches is kept in the password
                // field.
                this.password = password.toString()
                hideKeyboard(passwordLayout!!.findViewById(R.id.etConfirmPassword))
            }
        }
    }

    //endregion
    //region SUPPORT ACTIONS
    private fun setTermSwitcherListener() {
        // When the box is checked, isAllDataValid is already true, so switchFocus(cbPromoContent)
        // calls confirmButtonEnable rather than moving focus. If the confirm field has focus, its
        // confirmation is validated again so its hint reflects the new state.
        chTerms!!.setOnCheckedChangeListener { compoundButton: CompoundButton?, b: Boolean ->
            if (b) switchFocus(cbPromoContent)
            if (etConfirmPassword!!.hasFocus())
                processPassConfirmation(etConfirmPassword!!.text)
        }
        // requireView throws unless the view exists, and this runs from onViewCreated after
        // super.onViewCreated.
        val termsText = requireView().findViewById<TextView>(R.id.textTerms)

        val string = getString(R.string.agree_safer)

        setTextViewHTML(termsText, string)
        // The promo label is formatted with the company name from the registration manager
        // singleton.
        cbPromoContent!!.text = getString(R.string.promo_content, RegistrationManager_.getInstance_(context).arcCompanyName)
    }

    /**
     * Only the terms box decides validity here, and the field checks happen in the other methods.
     */
    private fun isAllDataValid(): Boolean {
        //check safer terms
        return chTerms!!.isChecked
    }

    private fun switchFocus(view: View?) {
        if (isAllDataValid()) {
            confirmButtonEnable()
        } else {
            view!!.requestFocus()
        }
    }

    /**
     * Swaps an HTML link span for a ClickableSpan over the same range and flags, so the href is
     * handled in code instead of opened directly. Only the anchors "#terms_and_conditions" and
     * "#privacy_policy" act, opening the matching URL from the session's registration settings,
     * which must be non-null or the !! throws. Any other href does nothing on click.
     */
    protected fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan) {
        val start: Int = strBuilder.getSpanStart(span)
        val end: Int = strBuilder.getSpanEnd(span)
        val flags: Int = strBuilder.getSpanFlags(span)
        val clickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                if (span.url.equals("#terms_and_conditions")) {
                    val registrationSettings: RegistrationSettings? = Session.getInstance().registrationSettings
                    val termsUrl: String = registrationSettings!!.termsUrl
                    openUrl(termsUrl)
                } else if (span.url.equals("#privacy_policy")) run {
                    val registrationSettings: RegistrationSettings? = Session.getInstance().registrationSettings
                    val privacyUrl: String = registrationSettings!!.privacyUrl
                    openUrl(privacyUrl)
                }
            }
        }
        strBuilder.setSpan(clickable, start, end, flags)
        // The original URLSpan is removed so only the custom click handler reacts.
        strBuilder.removeSpan(span)
    }

    protected fun setTextViewHTML(text: TextView, html: String) {

        // fromHtml turns each <a href> into a URLSpan, which the loop below replaces.
        val sequence: CharSequence = Html.fromHtml(html)

        val strBuilder = SpannableStringBuilder(sequence)
        val urls: Array<URLSpan> = strBuilder.getSpans(0, sequence.length, URLSpan::class.java)
        for (span in urls) {
            makeLinkClickable(strBuilder, span)
        }
        text.text = strBuilder
        // LinkMovementMethod delivers taps to the clickable spans, and without it the links would
        // not react.
        text.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * If no app handles ACTION_VIEW for the URL, the exception is caught and printed and nothing
     * opens.
     */
    fun openUrl(url: String) {
        try {
            val intent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(url)
            )
            startActivity(intent)
        } catch (anfe: ActivityNotFoundException) {
            anfe.printStackTrace()
        }
    }

    private fun confirmButtonEnable() {

    }

//endregion
}
