package com.mm.neopanicguard.neopg.activity

import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * Implemented by a wizard activity; its pages report their Back and Next buttons through it, and
 * the activity decides which page comes next.
 */
interface WizardFragmentCallback {
    fun onBack(fragment: Fragment, bundle: Bundle?)
    fun onNext(fragment: Fragment, bundle: Bundle?)
}
