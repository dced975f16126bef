/*
 * Asks the server for a download of the user's data, then on the UI thread hides the progress and
 * shows either the server's error or the download notice.
 */
package com.mm.neopanicguard.neopg.registrationv2.settings.profile

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session

internal fun requestDownloadData(fragment: ProfileFragment) {
    try {
        val response = fragment.serverApiAction.requestDownloadData()
        fragment.requireActivity().runOnUiThread {
            fragment.registrationHelper.hideProgress()
            if(response != null) {
                if(!response.isSuccess) {
                    fragment.registrationHelper.presentAlert(response.flatError())
                } else {
                    // Session.userDataRequested is set only when the response is null or
                    // successful, never on a server error.
                    Session.getInstance().userDataRequested = true
                    fragment.showNoticeAlert(R.string.download_data_notice)
                }
            } else {
                // A null response counts as success.
                Session.getInstance().userDataRequested = true
                fragment.showNoticeAlert(R.string.download_data_notice)
            }
        }
    } catch (e: Exception) {
        // This path hides the progress, shows the alert and leaves userDataRequested unchanged.
        fragment.registrationHelper.hideProgress()
        fragment.registrationHelper.presentAlert(e.localizedMessage)
    }
}
