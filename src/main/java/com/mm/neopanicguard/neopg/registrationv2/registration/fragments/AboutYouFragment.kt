/*
 * Collects first name, last name and email, and requires the terms checkbox, before the flow can
 * continue. On submit, local checks run first, then the email is validated through the
 * registration manager. Only on success are the three values written into the shared user data and
 * the fragment removed. The terms text is built from HTML, and its links are rewritten to open the
 * terms or privacy URLs held in the session's registration settings.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.util.EmailValidation

class AboutYouFragment : BaseRegistrationFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return (inflater.inflate(R.layout.fragment_about_you_reg, container, false))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            if (validate()) {
                // Progress is shown before the asynchronous email check, and both callbacks hide
                // it.
                registrationHelper.showProgress()
                RegistrationManager_.getInstance_(context).performEmailValidation(requireView().findViewById<EditText>(R.id.editTextEmailAddress).text.toString(), object : RegistrationManager.Callback {
                    override fun onSuccess() {
                        // Callbacks switch back to the UI thread. If the fragment is no longer
                        // attached to an activity, the result is dropped.
                        activity?.runOnUiThread {
                            registrationHelper.hideProgress()

                            // The fields are read again when the result arrives, so any edits made
                            // during the request are what gets stored.
                            RegistrationManager_
                                    .getInstance_(context).userData.firstName = requireView().findViewById<EditText>(R.id.editTextFirstName).text.toString()

                            RegistrationManager_
                                .getInstance_(context).userData.lastName = requireView().findViewById<EditText>(R.id.editTextLastName).text.toString()

                            RegistrationManager_
                                    .getInstance_(context).userData.email = requireView().findViewById<EditText>(R.id.editTextEmailAddress).text.toString()

                            // The fragment is removed only after all three values are stored.
                            registrationHelper.removeFragment(this@AboutYouFragment)
                        }
                    }

                    override fun onError(error: String?) {
                        activity?.runOnUiThread {
                            registrationHelper.hideProgress()
                            // A null error message hides the progress indicator without showing an
                            // alert.
                            error?.let { registrationHelper.presentAlert(it) }
                        }
                    }
                })
            }
        }

        setTextViewHTML(requireView().findViewById(R.id.termsTextView), getString(R.string.reg_agree_t_and_c_android))

        requireView().findViewById<Button>(R.id.buttonBack).setOnClickListener {
            registrationHelper.onBack(this)
        }
    }

    /**
     * Swaps a URLSpan for a ClickableSpan over the same range with the same flags. Only the two
     * fragment-style hrefs open anything, and any other href does nothing when tapped.
     */
    protected fun makeLinkClickable(strBuilder: SpannableStringBuilder, span: URLSpan) {
        val start = strBuilder.getSpanStart(span)
        val end = strBuilder.getSpanEnd(span)
        val flags = strBuilder.getSpanFlags(span)
        val clickable: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                val url = span.url
                if (url == "#terms_and_conditions") {
                    // Requires the session's registration settings to be loaded; otherwise the !!
                    // throws when the link is tapped.
                    openUrl(Session.getInstance().registrationSettings!!.termsUrl)
                } else if (url == "#privacy_policy") {
                    openUrl(Session.getInstance().registrationSettings!!.privacyUrl)
                }
            }
        }
        strBuilder.setSpan(clickable, start, end, flags)
        // Removing the original URLSpan keeps it from also handling the tap and trying to open the
        // raw href, such as #privacy_policy.
        strBuilder.removeSpan(span)
    }

    /**
     * If no app can handle the URL, the error is only printed and the user sees nothing.
     */
    fun openUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // no matching activity for URL
            e.printStackTrace()
        }
    }

    protected fun setTextViewHTML(text: TextView, html: String) {
        val sequence = Html.fromHtml(html)
        val strBuilder = SpannableStringBuilder(sequence)
        // The span search covers the whole parsed text, so every link in the string is rewritten.
        val urls = strBuilder.getSpans(
                0,
                sequence.length,
                URLSpan::class.java
        )
        for (span in urls) {
            makeLinkClickable(strBuilder, span)
        }
        text.text = strBuilder
        // LinkMovementMethod is what routes taps to the clickable spans; without it, the links do
        // not respond.
        text.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Checks run in order and stop at the first failure. Only the terms check shows an alert; the
     * others highlight the failing field. A name made only of spaces, such as " ", passes because
     * only emptiness is tested.
     */
    private fun validate(): Boolean {
        if (!requireView().findViewById<AppCompatCheckBox>(R.id.cbTerms).isChecked) {
            registrationHelper.presentAlert("You have to accept Terms & Conditions")
            return false
        }
        if (requireView().findViewById<EditText>(R.id.editTextFirstName).text == null || requireView().findViewById<EditText>(R.id.editTextFirstName).text.isEmpty()) {
            registrationHelper.playRed(requireView().findViewById<EditText>(R.id.editTextFirstName))
            return false
        }

        if (requireView().findViewById<EditText>(R.id.editTextLastName).text == null || requireView().findViewById<EditText>(R.id.editTextLastName).text.isEmpty()) {
            registrationHelper.playRed(requireView().findViewById<EditText>(R.id.editTextLastName))
            return false
        }

        if (requireView().findViewById<EditText>(R.id.editTextEmailAddress).text == null || !EmailValidation.isValidEmail(requireView().findViewById<EditText>(R.id.editTextEmailAddress).text)) {
            registrationHelper.playRed(requireView().findViewById<EditText>(R.id.editTextEmailAddress))
            return false
        }

        return true
    }

    companion object {
        @JvmStatic
        fun newInstance() =
                        AboutYouFragment()
    }
}
