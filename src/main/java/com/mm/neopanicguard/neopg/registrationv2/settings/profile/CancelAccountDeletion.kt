/*
 * Asks the server to cancel a pending account deletion, then posts to the UI thread: hide the
 * progress, then show either the server's error or the cancel notice.
 */
package com.mm.neopanicguard.neopg.registrationv2.settings.profile

import com.mm.neopanicguard.neopg.R

internal fun cancelAccountDeletion(fragment: ProfileFragment) {
    try {
        val response = fragment.serverApiAction.cancelAccountDeletion()
        fragment.requireActivity().runOnUiThread {
            fragment.registrationHelper.hideProgress()
            // A null response is treated as success and shows the cancel notice.
            if (response != null) {
                if(!response.isSuccess) {
                    fragment.registrationHelper.presentAlert(response.flatError())
                } else {
                    fragment.showNoticeAlert(R.string.account_deletion_notice_cancel)
                }
            } else {
                fragment.showNoticeAlert(R.string.account_deletion_notice_cancel)
            }
        }
    } catch (e: Exception) {
        // Like requestAccountDeletion, this path hides the progress and shows the alert.
        fragment.registrationHelper.hideProgress()
        fragment.registrationHelper.presentAlert(e.localizedMessage)
    }
}
