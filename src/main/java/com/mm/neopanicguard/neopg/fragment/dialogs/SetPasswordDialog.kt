/*
 * Collects a new password twice and hands it to the host's SetPasswordListener. While the first
 * field changes, a text watcher scores it against four criteria (length, uppercase, non-word
 * character, digit), colours a strength bar by the score and flashes the missing criteria. The yes
 * button passes the password on only when it is non-empty and equals the confirmation; otherwise
 * an error fades in the same text view. The strength score does not gate submission.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session

import java.util.regex.Pattern

class SetPasswordDialog : DialogFragment() {

    private var etPassword: EditText? = null
    private var etPasswordConfirm: EditText? = null
    private var listener: SetPasswordListener? = null

    private var passValidatorView: View? = null
    private var textViewError: TextView? = null
    lateinit var colors: Array<Int>

    /**
     * Each pattern is applied with matches(), so the surrounding .* lets the required character
     * sit anywhere in the string.
     */
    private val uppercasePattern: Pattern = Pattern.compile(".*[A-Z].*")
    /**
     * \W matches anything outside ASCII letters, digits and underscore, so a space or accented
     * letter counts as special.
     */
    private val specialSymbolPattern: Pattern = Pattern.compile(".*\\W.*")
    private val oneDigitPattern: Pattern = Pattern.compile("(.*\\d.*)")

    // Recolors the strength indicator and shows missing criteria while typing
    private val eWatcher = object: TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            val text = editable.toString()
            val validateResult = countCriterias(text)
            val colorIdx = validateResult.first
            val color = determineColor(colorIdx)
            passValidatorView?.setBackgroundColor(color)
            // When all criteria are met no new message is shown, and any earlier one simply
            // finishes fading.
            if(validateResult.second.isNotEmpty()) {
                showError(validateResult.second)
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        colors = arrayOf(ContextCompat.getColor(context, R.color.arrow_red))

        // Throws ClassCastException if the host does not implement SetPasswordListener.
        listener = context as SetPasswordListener
    }

    private fun initView(): View {
        val inflater: LayoutInflater? = LayoutInflater.from(activity?.applicationContext)
        val v = inflater!!.inflate(R.layout.fragment_update_password, null)

        etPassword = v.findViewById(com.mm.hollieguard.R.id.etPassword)
        etPasswordConfirm = v.findViewById(com.mm.hollieguard.R.id.etPasswordConfirm)
        // Only the first field is watched, so typing in the confirmation never changes the
        // strength bar.
        etPassword?.addTextChangedListener(eWatcher)

        passValidatorView = v.findViewById(R.id.passwordValidatorView)
        textViewError = v.findViewById(com.mm.hollieguard.R.id.textViewError)

        return v
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            .setMessage(resources.getString(R.string.update_password))
            .setCancelable(false)
            .setView(initView())
            .setPositiveButton(resources.getString(R.string.yes)) { _, _ ->
                val password = etPassword?.text
                val isEmptyPass = password != null && password.isNotEmpty()
                val confirmPassword = etPasswordConfirm?.text

                if (listener != null &&
                    isEmptyPass &&
                    password.toString() == confirmPassword.toString()
                ) {
                    listener!!.onPasswordSet(password.toString())
                    dialog?.dismiss()
                }
            }
            .setNegativeButton(resources.getString(R.string.no)) { _, _ ->
                dialog?.dismiss()
            }

        val dialog = builder.create()
        // Replaces the positive button handler so the dialog stays open on invalid input
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val password = dialog.findViewById<EditText>(R.id.etPassword)?.text
                // True when text is present.
                val isEmptyPass = password != null && password.isNotEmpty()
                val confirmPassword = dialog.findViewById<EditText>(R.id.etPasswordConfirm)?.text

                if (listener != null &&
                    isEmptyPass &&
                    password.toString() == confirmPassword.toString()
                ) {
                    listener!!.onPasswordSet(password.toString())
                    // Dismisses through the fragment's dialog so the DialogFragment itself closes.
                    this@SetPasswordDialog.dialog?.dismiss()
                } else if (!isEmptyPass) {
                    showError("Empty password")
                } else if (password.toString() != confirmPassword.toString()) {
                    showError("Passwords don't match")
                }
            }
        }
        return dialog
    }

    private fun showError(msg: String) {
        // Does nothing until initView has found the error view.
        val crtView = textViewError ?: return
        crtView.alpha = 1.0f
        crtView.text = msg
        // Each call resets the view to fully visible, then fades it out over three seconds; the
        // text stays set but invisible afterwards.
        crtView.animate().alpha(0.0f).setDuration(3000)
    }

    /**
     * Returns how many of the four criteria hold (0 to 4) and a sentence naming the missing ones.
     * For example, "Password1" has nine characters, an uppercase letter and a digit but no special
     * character, giving 2 and "Password should contain: a minimum of 10 characters, 1 special
     * character".
     */
    fun countCriterias(password: String): Pair<Int, String> {
        var errorMessage: String = "Password should contain: "

        var counter = 0
        if (password.length >= 10) {
            counter++
        } else {
            errorMessage += "a minimum of 10 characters, "
        }

        val oneUppercase = isMatch(password, uppercasePattern)
        if (oneUppercase) {
            counter++
        } else {
            errorMessage += "1 Uppercase character, "
        }
        val oneSpecialSymbol = isMatch(password, specialSymbolPattern)
        if (oneSpecialSymbol) {
            counter++
        } else {
            errorMessage += "1 special character, "
        }
        val oneDigit = isMatch(password, oneDigitPattern)
        if (oneDigit) {
            counter++
        } else {
            errorMessage += "1 number, "
        }

        if (counter == 4) {
            errorMessage = ""
            return Pair(counter, errorMessage)
        } else {
            // Drops the trailing ", " left by the last appended item; a count below 4 means at
            // least one item was appended.
            errorMessage = errorMessage.substring(0, errorMessage.length - 2)
            return Pair(counter, errorMessage)
        }
    }

    private fun isMatch(password: String, pattern: Pattern): Boolean {
        // matches() requires the whole string to fit the pattern, not just a substring.
        return pattern.matcher(password).matches()
    }

    /**
     * Maps the criteria count to a bar colour resolved through Session.context; values outside 0
     * to 4 fall back to red.
     */
    fun determineColor(criteriaCounter: Int): Int {
        when (criteriaCounter) {
            0 -> return ContextCompat.getColor(Session.context, R.color.arrow_red)
            1 -> return ContextCompat.getColor(Session.context, R.color.mbg)
            2 -> return ContextCompat.getColor(Session.context, R.color.two_criteria)
            3 -> return ContextCompat.getColor(Session.context, R.color.three_criteria)
            4 -> return ContextCompat.getColor(Session.context, R.color.bluetooth_settings_header_connected)
            else -> return ContextCompat.getColor(Session.context, R.color.arrow_red)
        }
    }
}
