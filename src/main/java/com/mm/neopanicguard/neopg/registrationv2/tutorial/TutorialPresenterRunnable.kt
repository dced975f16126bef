/*
 * When the presenter's source is a MainActivity whose last fragment is a HomeFragment, calls
 * showFakeView; otherwise does nothing.
 */
package com.mm.neopanicguard.neopg.registrationv2.tutorial

import com.mm.neopanicguard.neopg.activity.MainActivity
import com.mm.neopanicguard.neopg.fragment.HomeFragment

private class TutorialPresenterRunnable(private val presenter: TutorialPresenter) : Runnable {
    override fun run() {
        (presenter.source as? MainActivity)?.lastFragment?.let { fragment ->
            (fragment as? HomeFragment)?.showFakeView()
        }
    }
}
