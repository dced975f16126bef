package com.mm.neopanicguard.neopg.registrationv2.tutorial

import com.mm.neopanicguard.neopg.fragment.dialogs.OnPermissionsCallback

/**
 * Moves the tutorial to its next screen once permissions are handled.
 */
private class TutorialPresenterPermissionsCallback(private val presenter: TutorialPresenter) :
    OnPermissionsCallback {
    override fun permissionsHandled() {
        presenter.showNextScreen()
    }
}
