/*
 * Singleton that tracks one Flic button. It pairs new buttons through the library's scan wizard,
 * reconnects known ones, and turns a long press into an alert. startWizard or connectButton stores
 * connectedButton and attaches buttonListener. Every connection event is then forwarded to
 * connectionListener and broadcast as an Intent whose action is TAG. A press arms a 3-second Timer
 * that calls Utils.showAlert, and a release before then cancels it. Assign context before any of
 * this, because the listener dereferences it with !! and its setter creates the handler.
 */
package com.mm.neopanicguard.neopg.flic

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import android.widget.Toast
import com.mm.neopanicguard.neopg.Storage
import com.mm.neopanicguard.neopg.util.Utils
import io.flic.poiclib.FlicButton
import io.flic.poiclib.FlicButtonAdapter
import io.flic.poiclib.FlicButtonListener
import io.flic.poiclib.FlicManager
import io.flic.poiclib.FlicScanWizard
import java.util.Timer
import java.util.TimerTask

object FlicManagerPG {

    val TAG="FlickManagerPG"
    /**
     * The setter builds a Handler on the calling thread's Looper, so assign it from a thread that
     * has one, such as the main thread.
     */
    var context: Context? = null
        set(value) {
            field = value
            handler = Handler()
        }
    var handler: Handler? = null

    /**
     * Returns true only when a button is stored and the library reports STATE_CONNECTED, so a
     * stored but disconnected button gives false.
     */
    fun isConnected(): Boolean {
        return connectedButton != null && connectedButton!!.connectionState==FlicButton.STATE_CONNECTED
    }

    var buttonListener: FlicButtonListener = object : FlicButtonAdapter() {
        override fun onConnect(button: FlicButton) {
            Log.i(TAG, "onConnect: ${button.bdAddr}")
            connectionListener?.onConnectionStateChange()
            // Other components can register for action TAG to refresh their status; connect,
            // ready, disconnect and failure all send the same broadcast.
            context!!.sendBroadcast(Intent(TAG))
        }

        override fun onReady(button: FlicButton) {
            Log.i(TAG, "onReady: ${button.bdAddr}")
            connectionListener?.onConnectionStateChange()
            context!!.sendBroadcast(Intent(TAG))
        }

        override fun onDisconnect(
            button: FlicButton,
            flicError: Int,
            willReconnect: Boolean
        ) {
            Log.i(
                TAG,
                "onDisconnect: ${button.bdAddr}, error: ${flicError}, willReconnect: $willReconnect"
            )
            connectionListener?.onConnectionStateChange()
            context!!.sendBroadcast(Intent(TAG))
        }

        override fun onConnectionFailed(button: FlicButton, status: Int) {
            Log.e(TAG, "onConnectionFailed ${button.bdAddr}, status $status")
            connectionListener?.onConnectionStateChange()
            context!!.sendBroadcast(Intent(TAG))
        }

        override fun onButtonUpOrDown(
            button: FlicButton,
            wasQueued: Boolean,
            timeDiff: Int,
            isUp: Boolean,
            isDown: Boolean
        ) {
            Log.i(TAG, "Button ${button.bdAddr} was ${if (isDown) "pressed" else "released"}")

            // Holding the button down for 3 seconds raises an alert
            if(isDown){
                timer?.apply {
                    purge()
                    cancel()
                }
                timer = Timer("Flic", false)
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        button.setLED(2, 1, 1, 1)
                        Log.d(TAG, "raise alert")
                        // This runs on the timer's own thread, not the main thread, and reads
                        // context at the moment it fires.
                        Utils.showAlert(context,Storage.TriggerType.Flic1)
                        // Cancelling after firing ends the timer's thread, and the next press
                        // creates a fresh timer.
                        this.cancel()
                        timer!!.purge()
                        timer!!.cancel()
                    }
                },3000)
            }else{
                timer?.apply {
                    purge()
                    cancel()
                }
            }
        }
    }

    fun connectButton() {
        try {
            for (button in FlicManager.getManager().knownButtons) {
                // Each known button overwrites connectedButton, so after the loop it holds the
                // last one, though every button gets the listener and a connect call.
                FlicManagerPG.connectedButton = button
                button!!.addEventListener(buttonListener)
                button.connect()
            }
        } catch (e: Exception) {
            Log.e(TAG, "connectButton failed", e)
        }

    }

    fun unpair() {
        try {
            FlicManager.getManager().forgetButton(connectedButton)
            // connectedButton is cleared whether forgetButton succeeds or throws.
            FlicManagerPG.connectedButton=null

        } catch (e: Exception) {
            FlicManagerPG.connectedButton=null
            e.printStackTrace()
        }
    }

    var connectedButton: FlicButton? = null

    fun hasConnectedButton(): Boolean = connectedButton != null

    var connectionListener: ConnectionListener? = null
    var listener: WizardListener? = null
    /**
     * Shared by the press and release branches; it holds the pending long-press alert, if there is
     * one.
     */
    var timer: Timer? = null


    fun startWizard(wizardListener: WizardListener) {

        this.listener = wizardListener

        Toast.makeText(context, "Press your button to pair", Toast.LENGTH_SHORT).show()

        FlicManager.getManager().scanWizard.start(object : FlicScanWizard.Callback() {
            override fun onDiscovered(
                wizard: FlicScanWizard?,
                bdAddr: String?,
                rssi: Int,
                isPrivateMode: Boolean,
                revision: Int
            ) {
                // A private-mode button cannot be added until the user makes it public, so the
                // status text only tells them how.
                if (isPrivateMode) {
                    listener?.updateStatus("Found a private button. Hold it down for 7 seconds to make it public.")
                } else {
                    listener?.updateStatus("Found a button. Now connecting...")
                }

            }

            override fun onBLEConnected(wizard: FlicScanWizard?, bdAddr: String?) {
                listener?.updateStatus("Connection established. Now verifying...")

            }

            override fun onCompleted(wizard: FlicScanWizard?, button: FlicButton?) {
                listener?.updateStatus("New button successfully added!")
                connectedButton = button
                connectedButton!!.setEventListener(buttonListener)
                // This creates a new Handler on the callback's thread instead of using the handler
                // field. listener is read after the 1000 ms delay, so calling stopWizard within
                // that second means onSuccess is never called.
                Handler().postDelayed({
                    listener?.onSuccess()
                }, 1000)


            }
            override fun onFailed(wizard: FlicScanWizard?, flicScanWizardErrorCode: Int) {
                listener?.onError(flicScanWizardErrorCode)
            }
        })
    }

    fun startFindButton(){
        // The !! throws if no button is stored, and the LED is left alone unless the button is
        // connected.
        if(connectedButton!!.connectionState == FlicButton.STATE_CONNECTED) {
            connectedButton!!.setLED(2,1,1,0)
        }
    }
    fun stopFindButton(){
        if(connectedButton!!.connectionState == FlicButton.STATE_CONNECTED) {
            connectedButton!!.turnOffLED()
        }
    }

    fun stopWizard() {
        // Clearing listener first means any wizard callback that arrives during or after cancel
        // updates nothing.
        listener = null
        FlicManager.getManager().scanWizard.cancel()
    }
}
