/*
 * Lets the user pick a location and then continues the flow to phone verification.
 */
package com.mm.neopanicguard.neopg.zecureregistration

import android.content.Intent
import android.os.Bundle

import androidx.constraintlayout.widget.ConstraintLayout

import com.mm.neopanicguard.neopg.R

class LocationSelectorActivity :  BaseRegistrationActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_location_selector)

        // Only this South Africa row has a listener here, so tapping any other part of the layout
        // does nothing.
        findViewById<ConstraintLayout>(R.id.constraintLayoutSouthAfrica).setOnClickListener {
           startActivity(Intent(this,PhoneVerificationActivity::class.java))
        }

    }
}
