/*
 * Reads the paired button device, stored as JSON in shared preferences, then runs a connection
 * check for each integration whose Session flag is on, and finally opens the Bluetooth setup
 * screen. The checks all run before that screen starts, and the screen starts whether or not any
 * check ran.
 */
package com.mm.neopanicguard.neopg.registrationv2.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.delorme.inreachapp.service.InReachManagerPG
import com.google.gson.Gson
import com.mm.neopanicguard.neopg.activity.BluetoothSetupActivity
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.flic.FlicManagerPG
import com.mm.neopanicguard.neopg.flic2.Flic2ManagerPG
import com.vsnmobil.vsnconnect.adapter.ScannedDevice
import com.vsnmobil.vsnconnect.utils.BluetoothStateUtil

object BluetoothHelper {

    /**
     * The button check needs both a decoded device and buttonEnabled. The InReach, Flic and Flic 2
     * checks depend only on their own Session flags.
     */
    fun openIntegrations(activity: Activity) {
        // The paired button device is stored as JSON in shared preferences
        var device: ScannedDevice? = null
        if (activity.getSharedPreferences("com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_PREF", Context.MODE_PRIVATE).contains("com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_EXTRA")) {
            val deviceString = activity.getSharedPreferences("com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_PREF", Context.MODE_PRIVATE)
                .getString("com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_EXTRA", "")

            // getString can return null in Kotlin's view, so the decode runs only on a non-null
            // string. If nothing is decoded, device stays null and the button check is skipped.
            if (deviceString != null) {
                device = Gson().fromJson(deviceString, ScannedDevice::class.java)
            }
        }
        if (device != null && Session.getInstance().buttonEnabled) {
            BluetoothStateUtil.checkConnectionState(
                activity,
                device.deviceMac
            )
        }
        if (Session.getInstance().inReachEnabled) {
            InReachManagerPG.isConnected()
        }
        if (Session.getInstance().flicEnabled) {
            FlicManagerPG.isConnected()
        }
        if (Session.getInstance().flic2Enabled) {
            Flic2ManagerPG.isConnected
        }
        activity.startActivity(Intent(activity, BluetoothSetupActivity::class.java))
    }
}
