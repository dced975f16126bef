/*
 * Shows the closing screen of this registration flow, which thanks the user by company name and
 * has a button that opens RegistryActivity_.
 */
package com.mm.neopanicguard.neopg.zecureregistration

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_
import com.mm.neopanicguard.neopg.registration.RegistryActivity_

class ConfirmationActivity : BaseRegistrationActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_confirmation)
        findViewById<Button>(R.id.buttonRegister).setOnClickListener {
            startActivity(Intent(this, RegistryActivity_::class.java))
        }

        // The thank-you text is a format string resource, and the company name from the
        // RegistrationManager_ instance fills its argument.
        findViewById<TextView>(R.id.textViewThankYou).setText(getString(R.string.thanks_for_purchasing_plus,RegistrationManager_.getInstance_(this).arcCompanyName))

    }
}
