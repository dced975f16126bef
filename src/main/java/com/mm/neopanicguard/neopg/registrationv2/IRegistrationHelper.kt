/*
 * Declares the callbacks a registration screen uses to move between fragments, show or hide
 * progress and alerts, and start login.
 */
package com.mm.neopanicguard.neopg.registrationv2

import android.view.View

import androidx.fragment.app.Fragment

import com.mm.neopanicguard.neopg.registrationv2.views.PinEntryEditTextV2

interface IRegistrationHelper {
    fun replaceFragment(fragment: Fragment)

    fun onBack(fragment: Fragment)

    fun addFragment(fragment: Fragment)

    fun removeFragment(fragment: Fragment)

    fun playRed(view: View)

    /**
     * pinEntry defaults to null, so callers may leave it out.
     */
    fun loginToApp(withPhoneAndPin: Boolean, pinEntry: PinEntryEditTextV2? = null)

    fun onSwitchLoginWay(fragment: Fragment)

    fun showProgress(title: String? = null)

    fun hideProgress()

    fun presentAlert(error: String)
}
