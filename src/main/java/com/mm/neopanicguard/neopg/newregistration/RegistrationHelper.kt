/*
 * Lets registration fragments ask their host to show alerts, which can point at a field, swap
 * fragments, show or hide progress, and log in.
 */
package com.mm.neopanicguard.neopg.newregistration

import androidx.fragment.app.Fragment
import com.mm.neopanicguard.neopg.newregistration.views.RegistrationTextInputView

interface RegistrationHelper {
    fun presentAlert(error: String, textView: RegistrationTextInputView? = null)
    fun replaceFragment(fragment: Fragment)
    fun addFragment(fragment: Fragment)
    fun removeFragment(fragment: Fragment)
    fun loginToApp()
    fun showProgress()
    fun hideProgress()
}
