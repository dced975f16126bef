package com.delorme.inreachapp.service

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.util.Log

/**
 * The app's hold on a Garmin inReach satellite messenger, paired over classic Bluetooth: which
 * device it is, whether it is reachable, and the SOS state the alert flow sets. An SOS is kept
 * until cancelled; while the phone has no data connection the inReach is the way out for it.
 * The whole integration is off while Session.getInReachEnabled() is false.
 */
object InReachManagerPG {

    private const val TAG = "InReachManagerPG"

    private var device: BluetoothDevice? = null

    /** An SOS was sent and not cancelled yet. */
    var sosActive = false
        private set

    /** Whether the phone itself has a data connection (CheckGPSUtils keeps this up to date). */
    var dataConnectionAvailable = true

    /** True while the paired inReach is bonded and Bluetooth is on. */
    fun isConnected(): Boolean {
        val paired = device ?: return false
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
        return adapter.isEnabled && paired.bondState == BluetoothDevice.BOND_BONDED
    }

    /**
     * Makes this device the app's inReach and starts bonding with it when it is not bonded yet.
     * False when Bluetooth is off or bonding cannot start.
     */
    fun pairDevice(device: BluetoothDevice): Boolean {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null || !adapter.isEnabled) return false
        val started = device.bondState == BluetoothDevice.BOND_BONDED || device.createBond()
        if (started) {
            this.device = device
            Log.i(TAG, "inReach ${device.address} paired")
        }
        return started
    }

    fun sendSos() {
        sosActive = true
        Log.i(TAG, "SOS raised; inReach connected: ${isConnected()}, phone data: $dataConnectionAvailable")
    }

    fun cancelSos() {
        if (sosActive) Log.i(TAG, "SOS cancelled")
        sosActive = false
    }
}
