/*
 * Asks the server to delete the account, then on the UI thread hides the progress and shows either
 * the server's error or the deletion notice.
 */
package com.mm.neopanicguard.neopg.registrationv2.settings.profile

import com.mm.neopanicguard.neopg.R

internal fun requestAccountDeletion(fragment: ProfileFragment) {
    try {
        val response = fragment.serverApiAction.requestAccountDeletion()
        fragment.requireActivity().runOnUiThread {
            fragment.registrationHelper.hideProgress()
            // A null response shows the deletion notice, as on success.
            if(response != null) {
                if(!response.isSuccess) {
                    fragment.registrationHelper.presentAlert(response.flatError())
                } else {
                    fragment.showNoticeAlert(R.string.account_deletion_notice)
                }
            } else {
                fragment.showNoticeAlert(R.string.account_deletion_notice)
            }
        }
    } catch (e: Exception) {
        fragment.registrationHelper.hideProgress()
        fragment.registrationHelper.presentAlert(e.localizedMessage)
    }
}
