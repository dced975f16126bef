/*
 * Lists what an alert screen can ask of its host activity: start or stop the heartbeat pulse and
 * shake tracking, show the are-you-safe and PIN dialogs, show or hide a progress dialog, refresh
 * settings, and get the server API action.
 */
package com.mm.neopanicguard.neopg.activity.common_alert

import com.mm.neopanicguard.neopg.activity.BaseAlertFragment
import com.mm.neopanicguard.neopg.api.ServerApiAction
import com.mm.neopanicguard.neopg.fragment.dialogs.NewPinCodeFragment

interface ActivityInterface {

    fun stopPulse()

    fun initPulse()

    fun startAccelerometerTracking(tracking: Boolean)

    fun stopAccelerometerTracking()

    fun showNewAreYouSafeDialog(modeCloseAlert: Int,
                                baseAlertFragment: BaseAlertFragment?)

    fun showNewPinCodeFragment(mode: Int,
                               listener: NewPinCodeFragment.OnPinEnterListener)

    fun updateGlobalAppSettings()

    fun showProgressDialog()

    fun hideProgressDialog()

    val apiAction: ServerApiAction
}
