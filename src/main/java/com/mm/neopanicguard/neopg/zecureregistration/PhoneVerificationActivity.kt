/*
 * Asks for a phone number and moves on to entering the code. The send button only opens
 * VerificationCodeInputActivity, and no number is read or passed along here.
 */
package com.mm.neopanicguard.neopg.zecureregistration

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button

import androidx.appcompat.widget.AppCompatEditText

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.newregistration.views.RegistrationTextInputView

class PhoneVerificationActivity : BaseRegistrationActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_phone_verification)

        findViewById<Button>(R.id.buttonSendVerification).setOnClickListener {
               startActivity(Intent(this,VerificationCodeInputActivity::class.java))
        }
        // The edit text lives inside RegistrationTextInputView, so it is found within that view
        // and given a numeric keyboard.
        findViewById<RegistrationTextInputView>(R.id.registrationTextInputView).findViewById<AppCompatEditText>(
            R.id.editText).inputType = InputType.TYPE_CLASS_NUMBER


    }
}
