/*
 * Shows the screen for users without a code, inflating its layout and attaching click listeners to
 * its login and back-to-registration buttons.
 */
package com.mm.neopanicguard.neopg.zecureregistration

import android.os.Bundle
import android.widget.Button

import com.mm.neopanicguard.neopg.R

class DontHaveACodeActivity : BaseRegistrationActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_dont_have_a_code)

        findViewById<Button>(R.id.buttonLogin).setOnClickListener {
        //todo: implement
    }

        findViewById<Button>(R.id.buttonBackToRegistration).setOnClickListener {
           //todo: implement
        }
    }

    companion object

}
