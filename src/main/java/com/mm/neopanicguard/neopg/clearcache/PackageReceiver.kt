/*
 * Runs when the app's own package has been replaced by an update. It then deletes the entries
 * directly inside its cache, external cache and data directories and starts the app's launch
 * activity. Any exception along the way is printed, and the steps after it are skipped.
 */
package com.mm.neopanicguard.neopg.clearcache

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Environment
import java.io.File

class PackageReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other broadcast actions delivered to this receiver are ignored.
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            clearApplicationData(context)
        }
    }

    private fun clearApplicationData(context: Context) {
        try {

            val packageName = context.packageName
            val packageManager = context.packageManager

            val dirCache = context.cacheDir
            val dirExternalCache = context.externalCacheDir

            // Clear all files in cache directory
            clearDir(dirCache)
            clearDir(dirExternalCache)

            // Clear the files in the data directory
            val dataDir = File(Environment.getDataDirectory(), "data/$packageName")
            // The path is built from the system data root plus data/<package name>. Only its
            // direct children are deleted, and a subdirectory that still holds files survives,
            // because File.delete does not recurse.
            clearDir(dataDir)

            // Restart the app
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            context.startActivity(launchIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A null directory or a non-directory is a no-op, which covers a missing external cache.
     */
    private fun clearDir(dir: File?) {
        if (dir != null && dir.isDirectory) {
            val children = dir.list()
            if (children != null) {
                for (child in children) {
                    // The boolean result is ignored, so a child that cannot be deleted does not
                    // stop the loop.
                    File(dir, child).delete()
                }
            }
        }
    }
}
