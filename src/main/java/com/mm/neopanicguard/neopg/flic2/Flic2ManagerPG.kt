/*
 * Keeps one Flic 2 button in a process-wide singleton: it pairs a new button through a scan
 * wizard, reconnects buttons the Flic library already knows, and turns a press held for 3 seconds
 * into an alert. Set context before pairing, connecting or handling button events, because every
 * button callback calls context!!. Every connection event calls connectionListener and sends a
 * broadcast whose action is TAG. Progress during pairing goes to the WizardListener passed to
 * startWizard, and stopWizard clears that listener.
 */
package com.mm.neopanicguard.neopg.flic2

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import android.widget.Toast
import com.mm.neopanicguard.neopg.Storage
import com.mm.neopanicguard.neopg.flic.ConnectionListener
import com.mm.neopanicguard.neopg.flic.WizardListener
import com.mm.neopanicguard.neopg.util.Utils
import io.flic.flic2libandroid.Flic2Button
import io.flic.flic2libandroid.Flic2ButtonListener
import io.flic.flic2libandroid.Flic2Manager
import io.flic.flic2libandroid.Flic2ScanCallback
import java.util.Timer
import java.util.TimerTask

object Flic2ManagerPG {

    val TAG = "FlickManagerPG"

    var connectedButton: Flic2Button? = null
    val isConnected: Boolean get()  {
        // This is false when there is no button, because null never equals the constant, and also
        // while a button is connected but not yet ready.
        return connectedButton?.connectionState == Flic2Button.CONNECTION_STATE_CONNECTED_READY
    }

    fun hasConnectedButton(): Boolean {
        return connectedButton != null
    }

    var context: Context? = null
        set(value) {
            field = value
            // The no-argument Handler binds to the Looper of the thread that sets context.
            handler = Handler()
        }

    var listener: WizardListener? = null
    var handler: Handler? = null
    var connectionListener: ConnectionListener? = null

    fun connectButton() {
        try {
            // Each known button gets buttonListener and a connect call. With several buttons,
            // connectedButton ends up as the last one.
            Flic2Manager.getInstance().buttons.forEach { button ->
                this.connectedButton = button
                connectedButton?.addListener(buttonListener)
                button.connect()
            }
        } catch (e: Exception) { }
    }

    fun unpair() {
        val manager = Flic2Manager.getInstance()
        // The reference is cleared after forgetting, so hasConnectedButton and isConnected both
        // return false afterwards.
        manager.forgetButton(connectedButton)
        connectedButton = null
    }

    fun startWizard(wizardListener: WizardListener) {
        this.listener = wizardListener
        Toast.makeText(context, "Press your button to pair", Toast.LENGTH_SHORT).show()
        // The wizard listener receives a status line for each scan stage.
        Flic2Manager.getInstance().startScan(object : Flic2ScanCallback {
            override fun onDiscovered(bdAddr: String?) {
                // Found a Flic 2 button
                listener?.updateStatus("Found a button. Now connecting...")
            }

            override fun onConnected() {
                listener?.updateStatus("Connected. Now pairing...")
            }

            // On success, the new button becomes connectedButton and gets the press listener.
            // onSuccess runs 1000 ms later.
            override fun onComplete(result: Int, subCode: Int, button: Flic2Button?) {
                if (result == Flic2ScanCallback.RESULT_SUCCESS) {
                    listener?.updateStatus("New button successfully added!")
                    connectedButton = button
                    connectedButton!!.addListener(buttonListener)
                    Handler().postDelayed({
                        listener?.onSuccess()
                    }, 1000)
                } else {
                    // For any other result, the raw result code goes to onError, and subCode is
                    // not passed on.
                    listener?.onError(result)
                }
            }

            override fun onDiscoveredAlreadyPairedButton(button: Flic2Button?) {
                listener?.updateStatus("Found an already paired button. Try another button.")
            }
        })

    }

    var timer: Timer? = null

    /**
     * The four connection callbacks behave the same way: they call connectionListener and
     * broadcast Intent(TAG).
     */
    var buttonListener: Flic2ButtonListener = object : Flic2ButtonListener() {
        override fun onConnect(button: Flic2Button) {
            val bdAddr = button.bdAddr
            Log.i(TAG, "onConnect: $bdAddr")
            connectionListener?.onConnectionStateChange()
            context!!.sendBroadcast(Intent(TAG))
        }

        override fun onReady(button: Flic2Button?, timeDiff: Long) {
            val bdAddr = button?.bdAddr
            Log.i(TAG, "onReady: $bdAddr")
            connectionListener?.onConnectionStateChange()
            context!!.sendBroadcast(Intent(TAG))
        }

        override fun onDisconnect(button: Flic2Button?) {
            super.onDisconnect(button)
            val bdAddr = button?.bdAddr
            Log.i(TAG, "onDisconnect: $bdAddr")
            connectionListener?.onConnectionStateChange()
            context!!.sendBroadcast(Intent(TAG))
        }

        override fun onFailure(button: Flic2Button?, error: Int, flicError: Int) {
            super.onFailure(button, error, flicError)
            connectionListener?.onConnectionStateChange()
            context!!.sendBroadcast(Intent(TAG))
        }

        override fun onButtonUpOrDown(
            button: Flic2Button?,
            wasQueued: Boolean,
            lastQueued: Boolean,
            timestamp: Long,
            clickTypeMaybe: Boolean,
            isDown: Boolean
        ) {
            super.onButtonUpOrDown(
                button,
                wasQueued,
                lastQueued,
                timestamp,
                clickTypeMaybe,
                isDown
            )
            val t = if (isDown) "pressed" else "released"
            Log.i(TAG, "Button ${button?.bdAddr} was $t")
            // Detects a long press. A press cancels any pending timer and starts a new 3000 ms
            // one, and a release cancels it. For example, releasing at 2.5 s raises no alert,
            // while holding for 3 s or more raises exactly one.
            if (isDown) {
                timer?.purge()
                timer?.cancel()

                // A new Timer is needed for each press because a cancelled Timer cannot schedule
                // again. Passing false makes it a non-daemon thread.
                timer = Timer("Flic", false)
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        Log.d(TAG, "raise alert")
                        Utils.showAlert(context, Storage.TriggerType.Flic2)
                        // The task cancels itself and its timer after firing, so the same hold
                        // cannot raise a second alert.
                        this.cancel()
                        timer!!.purge()
                        timer!!.cancel()
                    }
                }, 3000)

            } else {
                timer?.purge()
                timer?.cancel()
            }
        }
    }

    fun startFindButton() {
        connectedButton!!.connectionState
    }

    fun stopFindButton() {
        connectedButton!!.connectionState
    }

    fun stopWizard() {
        // Once listener is null, scan callbacks that arrive late do nothing, because every call
        // uses listener?.
        listener = null
        Flic2Manager.getInstance().stopScan()
    }
}
