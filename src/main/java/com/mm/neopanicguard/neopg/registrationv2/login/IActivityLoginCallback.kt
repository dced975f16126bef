/*
 * Adds a call that lets a login fragment ask its activity to swap to the other login screen.
 */
package com.mm.neopanicguard.neopg.registrationv2.login

import androidx.fragment.app.Fragment
import com.mm.neopanicguard.neopg.registrationv2.IActivityCallback

interface IActivityLoginCallback: IActivityCallback {
    fun onSwitchLoginWay(fragment: Fragment)
}
