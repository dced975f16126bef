/*
 * Runs the first registration screen, which collects a phone number with its country code, a date
 * of birth, a password with its confirmation, the terms checkbox and the promotional-content
 * opt-in. Pressing next runs validate(), which stops at the first failed check with an alert. Only
 * when every check passes does it copy the values into the userData of RegistrationManager_, and
 * that same userData is then passed to performRegistration. The date of birth is filled only
 * through DatePickerFragment, which calls back into onDateSet. The terms text is parsed from HTML,
 * and its anchor links are rewired to open URLs from the session's registration settings.
 */
package com.mm.neopanicguard.neopg.newregistration

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.FragmentActivity
import com.hbb20.CountryCodePicker
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.newregistration.views.RegistrationTextInputView
import com.mm.neopanicguard.neopg.registration.fragment.userdata.DatePickerFragment
import com.mm.neopanicguard.neopg.registration.interfaces.OnDateSetListener
import com.mm.neopanicguard.neopg.registration.validator.PasswordValidator
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class RegisterStep1Fragment : BaseRegistrationFragment(), OnDateSetListener {
    /**
     * Replaces a URLSpan from the terms HTML and picks the target from the span's href.
     * "#terms_and_conditions" and "#privacy_policy" map to URLs in Session registrationSettings,
     * and any other href does nothing on click. The !! requires registrationSettings to be set
     * before the link is tapped, or the tap throws.
     */
    private inner class OnClickableSpan(private val span: URLSpan) : ClickableSpan() {

        override fun onClick(widget: View) {
            val url = span.url
            when (url) {
                "#terms_and_conditions" -> {
                    openUrl(Session.getInstance().registrationSettings!!.termsUrl)
                }
                "#privacy_policy" -> {
                    openUrl(Session.getInstance().registrationSettings!!.privacyUrl)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = RegisterStep1Fragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_register_step_1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val termsTextView = requireView().findViewById<TextView>(R.id.termsTextView)
        val agreeSafer = getString(R.string.agree_safer)
        setTextViewHTML(termsTextView, agreeSafer)

        requireView().findViewById<AppCompatCheckBox>(R.id.cbPromoContent).text =
            getString(R.string.promo_content, resources.getString(R.string.app_name))

        requireView().findViewById<Button>(R.id.buttonNext)
            .setOnClickListener {
                // validate() both checks the fields and writes them into userData, so it must run
                // before performRegistration reads that userData.
                if (validate()) {
                    // Progress is shown here and hidden in both callbacks, so each outcome clears
                    // it.
                    registrationHelper.showProgress()
                    RegistrationManager_.getInstance_(activity)
                        .performRegistration(object : RegistrationManager.Callback {
                            override fun onSuccess() {
                                registrationHelper.hideProgress()
                                registrationHelper.replaceFragment(
                                    PaymentPlansFragment.newInstance()
                                )
                            }

                            override fun onError(error: String) {
                                registrationHelper.hideProgress()
                                registrationHelper.presentAlert(error)
                            }
                        }, RegistrationManager_.getInstance_(activity).userData)
                }
            }

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            requireActivity().finish()
        }

        // The phone field shows a numeric keyboard; the country code comes separately from the
        // CountryCodePicker inside the same view.
        requireView().findViewById<RegistrationTextInputView>(R.id.phoneNumberView)
            .findViewById<AppCompatEditText>(R.id.editText)
            .inputType = InputType.TYPE_CLASS_NUMBER

        // Without touch focus, a tap does not raise the keyboard and reaches the click listener
        // below, so the date can only be entered through the picker.
        requireView().findViewById<RegistrationTextInputView>(R.id.dobView)
            .findViewById<AppCompatEditText>(R.id.editText)
            .isFocusableInTouchMode = false

        // This placeholder is the text validate() compares against to detect that no date has been
        // picked yet.
        requireView().findViewById<RegistrationTextInputView>(R.id.dobView)
            .findViewById<AppCompatEditText>(R.id.editText)
            .setText("-- / -- / ----")

        requireView().findViewById<RegistrationTextInputView>(R.id.dobView)
            .findViewById<AppCompatEditText>(R.id.editText)
            .setOnClickListener {
                showDatePicker(requireActivity())
            }
    }

    /**
     * The checks run in a fixed order: phone not empty, date picked, password accepted by
     * PasswordValidator, confirmation equal, and terms checked. The first failure shows one alert
     * and returns false without touching userData. If all pass, the country name code, date
     * string, password, phone and opt-in state are stored, and true is returned.
     */
    private fun validate(): Boolean {
        if (requireView().findViewById<RegistrationTextInputView>(R.id.phoneNumberView)
                .findViewById<AppCompatEditText>(R.id.editText).text!!.isEmpty()
        ) {
            registrationHelper.presentAlert("Phone number can't be empty")
            return false
        }

        // Both an empty field and the untouched placeholder count as a missing date.
        if (requireView().findViewById<RegistrationTextInputView>(R.id.dobView)
                .findViewById<AppCompatEditText>(R.id.editText).text!!.isEmpty()
            || requireView().findViewById<RegistrationTextInputView>(R.id.dobView)
                .findViewById<AppCompatEditText>(R.id.editText).text.toString() == "-- / -- / ----"
        ) {
            registrationHelper.presentAlert("Date of birth can't be empty")
            return false
        }

        val validator = PasswordValidator(requireActivity().resources)

        if (!validator.isValid(
                requireView().findViewById<RegistrationTextInputView>(R.id.passwordView)
                    .findViewById<AppCompatEditText>(R.id.editText).text.toString()
            )) {
            registrationHelper.presentAlert(validator.errorMessage)
            return false
        }

        // The comparison is exact string equality, so it is case-sensitive and counts spaces.
        if (requireView().findViewById<RegistrationTextInputView>(R.id.passwordView)
                .findViewById<AppCompatEditText>(R.id.editText).text.toString() !=
            requireView().findViewById<RegistrationTextInputView>(R.id.confirmPasswordView)
                .findViewById<AppCompatEditText>(R.id.editText).text.toString()
        ) {
            registrationHelper.presentAlert("The passwords doesn't match")
            return false
        }

        if (!requireView().findViewById<AppCompatCheckBox>(R.id.cbTerms).isChecked) {
            registrationHelper.presentAlert("You have to agree to the terms and conditions")
            return false
        }

        val userData = RegistrationManager_.getInstance_(requireActivity()).userData

        val ccp = requireView().findViewById<RegistrationTextInputView>(R.id.phoneNumberView)
            .findViewById<CountryCodePicker>(R.id.ccp)
        userData.countryCode = ccp.selectedCountryNameCode

        userData.dateOfBirth = requireView().findViewById<RegistrationTextInputView>(R.id.dobView)
            .findViewById<AppCompatEditText>(R.id.editText).text.toString()

        userData.password = requireView().findViewById<RegistrationTextInputView>(R.id.passwordView)
            .findViewById<AppCompatEditText>(R.id.editText).text.toString()

        userData.phone = requireView().findViewById<RegistrationTextInputView>(R.id.phoneNumberView)
            .findViewById<AppCompatEditText>(R.id.editText).text.toString()

        userData.isContentReceiveAccepted = requireView().findViewById<AppCompatCheckBox>(R.id.cbPromoContent).isChecked


        return true
    }

    private fun showDatePicker(context: Context) {
        val datePicker = DatePickerFragment()
        datePicker.setListener(this)

        // requireActivity() already returns a FragmentActivity, so at the call site in
        // onViewCreated this check passes and the dialog is shown.
        if (context is FragmentActivity) {
            datePicker.show(
                context.supportFragmentManager,
                "datePicker"
            )
        }
    }

    /**
     * DatePicker and Calendar both use zero-based months, so the value passes through unchanged.
     * For example, year 1990, month 0 and day 5 are formatted as "05/01/1990".
     */
    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {

        val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val calendar = Calendar.getInstance(Locale.getDefault())

        calendar.set(year, month, dayOfMonth)

        val editText = requireView().findViewById<RegistrationTextInputView>(R.id.dobView)
            .findViewById<AppCompatEditText>(R.id.editText)

        editText?.let {
            // Setting the field enabled is what allows the chosen date to be shown and edited
            // normally once it is set.
            it.isEnabled = true
            it.setText(simpleDateFormat.format(calendar.time))
        }
    }

    /**
     * If no installed app can handle the URL, the exception is only logged and the tap has no
     * visible effect.
     */
    fun openUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * The new span keeps the same range and flags as the URLSpan. The original span is removed so
     * its own click handling does not also open the raw href.
     */
    protected fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan) {
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)
        val clickable: ClickableSpan = OnClickableSpan(span)
        strBuilder.setSpan(clickable, start, end, flags)
        strBuilder.removeSpan(span)
    }

    /**
     * Every URLSpan in the parsed text is swapped for an OnClickableSpan. LinkMovementMethod is
     * needed for taps on those spans to be sent to their onClick.
     */
    protected fun setTextViewHTML(text: TextView, html: String) {
        val sequence: CharSequence = Html.fromHtml(html)
        val strBuilder = SpannableStringBuilder(sequence)
        val urls = strBuilder.getSpans(0, sequence.length, URLSpan::class.java)
        for (span in urls) {
            makeLinkClickable(strBuilder, span)
        }
        text.text = strBuilder
        text.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Required by OnDateSetListener. Dismissing the picker without a choice leaves the field as it
     * was.
     */
    override fun onDismiss() {}
}
