/*
 * Function object returning the TutorialPresenter stored in HOLDER.INSTANCE.
 */
package com.mm.neopanicguard.neopg.registrationv2.tutorial

private object TutorialPresenterInstanceLambda : () -> TutorialPresenter {

    override operator fun invoke(): TutorialPresenter {
        return TutorialPresenter.HOLDER.INSTANCE
    }

}
