/*
 * Hosts the rating flow by placing RateFragment in R.id.rootView, and wraps the base context with
 * Lokalise so its strings are applied.
 */
package com.mm.neopanicguard.neopg.registrationv2.rate

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.lokalise.sdk.LokaliseContextWrapper
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.registrationv2.BaseRegistrationActivity

class RateActivity : BaseRegistrationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_rate)
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, so adding again would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.rootView, RateFragment()).commit()
        }
    }

    override fun onBack(fragment: Fragment) {
        TODO("Not yet implemented")
    }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase!!))
    }
}
