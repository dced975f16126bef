/*
 * Asks whether the user wants single or multiple coverage, and both choices lead to the same
 * location screen.
 */
package com.mm.neopanicguard.neopg.zecureregistration

import android.content.Intent
import android.os.Bundle

import androidx.constraintlayout.widget.ConstraintLayout

import com.mm.neopanicguard.neopg.R

class SingleOrMultiSelectorActivity : BaseRegistrationActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_single_or_multi_selector)
        findViewById<ConstraintLayout>(R.id.constraintLayoutSingle).setOnClickListener {
            startActivity(Intent(this,LocationSelectorActivity::class.java))
        }
        // This has the same target as the single option and sends no extra data, so this screen
        // does not record the choice.
        findViewById<ConstraintLayout>(R.id.constraintLayoutMultiple).setOnClickListener {
            startActivity(Intent(this,LocationSelectorActivity::class.java))
        }
    }
}
