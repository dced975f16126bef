/*
 * Handles the report prompt screen: onNext moves forward through Router, and onClose asks
 * MainActivity to return home.
 */
package com.dalbedor.reportingtool.viewmodels

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import com.mm.neopanicguard.neopg.activity.MainActivity
import com.dalbedor.reportingtool.fragments.Router

class ReportPromptViewModel : ViewModel() {
    fun onNext(fragment: Fragment) {
        Router.onNext(fragment)
    }

    fun onClose(fragment: Fragment) {
        (fragment.requireActivity() as MainActivity).onMeetingGoToHome()
    }
}
