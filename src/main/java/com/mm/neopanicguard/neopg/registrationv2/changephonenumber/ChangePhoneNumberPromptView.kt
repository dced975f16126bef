/*
 * Shows a prompt with the user's current phone number and buttons to keep it or change it.
 * Construction inflates the layout and wires both buttons. Either button hides the prompt, and the
 * change button then forwards the click to onChangeClickListener.
 */
package com.mm.neopanicguard.neopg.registrationv2.changephonenumber

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.hbb20.CountryCodePicker
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.Storage
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_

class ChangePhoneNumberPromptView : ConstraintLayout {
    /**
     * Must be assigned before the change button is tapped, or the click throws
     * UninitializedPropertyAccessException.
     */
    lateinit var onChangeClickListener: OnClickListener

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    private fun init(context: Context) {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // This picker is never added to the layout; it only turns the stored two-letter country
        // code into a dialing code.
        val countryCodePicker = CountryCodePicker(context)
        countryCodePicker.setCountryForNameCode(Storage.getInstance(Session.context).countryCode2)

        inflater.inflate(R.layout.change_phone_number_prompt, this)

        // When logged in with phone, the label shows plus, the dialing code and the stored phone,
        // so code 27 and phone 821234567 give "+27821234567". Otherwise the layout's own text
        // stays.
        if (RegistrationManager_.getInstance_(context).isLoggedInWithPhone) {
            findViewById<TextView>(R.id.phoneNumberLabel).text =
                "+${countryCodePicker.selectedCountryCode}${Storage.getInstance(Session.context).phone}"
        }

        findViewById<Button>(R.id.okButton).setOnClickListener {
            this@ChangePhoneNumberPromptView.visibility = View.GONE
        }

        findViewById<Button>(R.id.changeNumberButton).setOnClickListener {
            this@ChangePhoneNumberPromptView.visibility = View.GONE
            onChangeClickListener.onClick(it)
        }
    }
}
