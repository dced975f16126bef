/*
 * Shows a Flic 2 button pairing wizard inside a ConstraintLayout filled from
 * flic_setup_wizard_view. reset() shows the pairing instructions, wires the close controls and
 * starts a scan. The scan callback then moves setConectionStep forward, which switches the step
 * panels on or off by number. On success it stores the button in Flic2ManagerPG and calls that
 * object's listener a second later. A failed result opens presentErrorAlert, whose buttons either
 * rescan with the same callback or stop scanning and hide the view.
 */
package com.mm.neopanicguard.neopg.view

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.flic2.Flic2ManagerPG

import io.flic.flic2libandroid.Flic2Button
import io.flic.flic2libandroid.Flic2Manager
import io.flic.flic2libandroid.Flic2ScanCallback

class FlicSetupWizardView : ConstraintLayout {

    constructor(context: Context) : super(context){ init(context) }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){ init(context) }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle){ init(context) }

    /**
     * The scan reports steps 1 (found), 3 (connected) and 4 (complete). Step 0 and step 2 are
     * never sent from here.
     */
    var callback: Flic2ScanCallback = object : Flic2ScanCallback {
        override fun onDiscoveredAlreadyPairedButton(button: Flic2Button?) {
            setConectionStep(1)
        }
        override fun onDiscovered(bdaddr: String?) {
            setConectionStep(1)
        }
        override fun onConnected() {
            setConectionStep(3)
        }
        override fun onComplete(result: Int, subCode: Int, button: Flic2Button?) {
            // Any non-zero result goes to the error alert, with the code passed through.
            if (result  == 0) {
                Flic2ManagerPG.connectedButton = button
                // The button must be stored before the listener is added, because the listener is
                // read from the same shared object.
                Flic2ManagerPG.connectedButton!!.addListener(Flic2ManagerPG.buttonListener)
                setConectionStep(4)
                // Handler() binds to the calling thread's Looper, so onSuccess runs on that thread
                // 1000 ms later, while the connected panel stays on screen.
                Handler().postDelayed({
                    Flic2ManagerPG.listener?.onSuccess()
                }, 1000)
            }
            else presentErrorAlert(result)
        }
    }

    fun presentErrorAlert(code: Int) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        // Only code 2 (Bluetooth off) gets the Bluetooth-disabled message. Every other failure
        // gets the generic retry prompt.
        builder.setMessage(if (code == 2) "Bluetooth is currently disabled on this device, please enable and try again." else "Failed to connect the Flic button, would you like to try again?")
            .setCancelable(false)
            .setPositiveButton("Try Again") { _, _ ->
                Flic2Manager.getInstance().startScan(callback)
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                Flic2Manager.getInstance().stopScan()
                // INVISIBLE hides the wizard but keeps its layout space.
                visibility = View.INVISIBLE
            }
        val alert = builder.create()
        // The title is set on the created dialog. setCancelable(false) means the user must press
        // one of the two buttons.
        alert.setTitle("Error")
        alert.show()
    }

    /**
     * Passing this as the root adds the inflated layout as children of this view, so the
     * findViewById calls below look up those children.
     */
    private fun init(context: Context){
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.flic_setup_wizard_view, this)
    }

    fun reset() {
        visibility = View.VISIBLE
        // Only this lookup uses a safe call. The other lookups expect their views to exist in the
        // layout.
        findViewById<ImageView>(R.id.imageViewLoading)?.let { it.startAnimation(AnimationUtils.loadAnimation(context, R.anim.reg_loading_rotate)) }
        findViewById<LinearLayout>(R.id.howToPairView).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.connectionProgressView).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.linearLayoutButtonConnected).visibility = View.GONE
        // setOnClickListener replaces any earlier listener, so calling reset again does not add
        // extra handlers.
        findViewById<Button>(R.id.buttonCloseWizard).setOnClickListener {
            Flic2Manager.getInstance().stopScan()
            visibility = View.INVISIBLE
        }
        findViewById<ImageView>(R.id.imageViewCloseWizard).setOnClickListener {
            Flic2Manager.getInstance().stopScan()
            visibility = View.INVISIBLE
        }
        // The scan starts only after every panel is back in its first state, so early callbacks
        // change a view that has been reset.
        Flic2Manager.getInstance().startScan(callback)
    }

    private fun setConectionStep(step: Int){
        // Example for step 3: the progress and loading views show and the connected layout stays
        // hidden. The found panel hides, while the connected, paired and added panels show because
        // 3 > 0, 3 > 1 and 3 > 2. Step 4 hides the progress view, makes the loading view invisible
        // and shows the connected layout.
        findViewById<LinearLayout>(R.id.connectionProgressView).visibility = if (step < 4) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.imageViewLoading).visibility = if (step < 4) View.VISIBLE else View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.linearLayoutButtonConnected).visibility = if (step == 4) View.VISIBLE else View.GONE
        when (step) {
            0 -> findViewById<TextView>(R.id.titleLabel).text = context.getString(R.string.bluetooth_wizard_connecting_to)
            4 -> {
                findViewById<ImageView>(R.id.imageViewLoading).clearAnimation()
                findViewById<TextView>(R.id.titleLabel).text = context.getString(R.string.bluetooth_wizard_connected_to)
            }
        }
        // Every step hides the instructions shown by reset.
        findViewById<LinearLayout>(R.id.howToPairView).visibility = View.GONE
        findViewById<LinearLayout>(R.id.buttonFoundStepView).visibility = if (step == 0) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.buttonConnectedStepView).visibility = if (step > 0) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.buttonPairedStepView).visibility = if (step > 1) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.buttonAddedStepView).visibility = if (step > 2) View.VISIBLE else View.GONE
    }
}
