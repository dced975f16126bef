/*
 * Forces an update when the installed app is older than a given minimum version. run reads the
 * installed versionName and compares it part by part with the minimum. If the app is older, it
 * shows a dialog whose button starts an immediate Google Play in-app update through startUpdate.
 * The Play result comes back to the passed activity's result handling under UPDATE_REQUEST_CODE.
 */
package com.mm.neopanicguard.neopg.registrationv2.updates

import android.app.Activity
import android.app.AlertDialog
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.cache.Session

const val UPDATE_REQUEST_CODE = 10

object UpdateManager {

    /**
     * Returns true only when the dialog was shown. With minimum "3.2" and installed "3.1.5", index
     * 1 compares 2 with 1, so the result is 1 and the dialog appears.
     */
    fun run(minSupportedVersion: String, activity: Activity): Boolean {
        val appVersionName = Session.context.packageManager.getPackageInfo(Session.context.packageName, 0).versionName
        if (compareVersions(minSupportedVersion, appVersionName) > 0) {
            AlertDialog.Builder(activity).apply {
                setTitle(activity.resources.getString(R.string.update_available))
                setMessage(activity.resources.getString(R.string.update_available_prompt))
                setPositiveButton(activity.resources.getString(R.string.update)) { _, _ ->
                    startUpdate(activity)
                }
            }.show()

            return true
        }

        return false
    }

    private fun startUpdate(activity: Activity) {
        val mAppUpdateManager = AppUpdateManagerFactory.create(Session.context)
        val appUpdateInfoTask = mAppUpdateManager.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener {
            // Only the immediate flow is started; if no update is available or an immediate update
            // is not allowed, nothing happens.
            if (it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && it.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                mAppUpdateManager.startUpdateFlowForResult(it, AppUpdateType.IMMEDIATE, activity, UPDATE_REQUEST_CODE)
            }
        }

        // The failure dialog shows the exception message, and its button only dismisses it.
        appUpdateInfoTask.addOnFailureListener {
            val builder = android.app.AlertDialog.Builder(activity)
            builder.setMessage(it.message)
            builder.setPositiveButton(R.string.yes) { _, _ -> }
            builder.show()
        }
    }

    private fun compareVersions(version1: String, version2: String): Int {
        // Parts are compared as integers, so "2.10" counts as newer than "2.9". A part that is not
        // a number makes toInt throw NumberFormatException.
        val vals1 = version1.split(".").map { it.toInt() }
        val vals2 = version2.split(".").map { it.toInt() }
        val length = vals1.size.coerceAtMost(vals2.size)
        var result = 0

        for (i in 0 until length) {
            if (vals1[i] > vals2[i]) {
                result = 1
                break
            }
            if (vals1[i] < vals2[i]) {
                result = -1
                break
            }
        }

        // Check for edge case like 7.1.1 and 7.1
        if (result == 0) {
            if (vals1.size > vals2.size)
                result = 1
            else if (vals1.size < vals2.size)
                result = -1
        }
        return result
    }
}
