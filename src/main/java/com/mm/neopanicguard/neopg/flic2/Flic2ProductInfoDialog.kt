/*
 * Shows a non-cancelable dialog with the connected button's serial number and battery percentage.
 * Whenever the button reports a battery level, that percentage is saved under "battery_level" in
 * the "flic" preferences. When no level is reported, the saved value is shown instead, or 97 if
 * nothing was ever saved.
 */
package com.mm.neopanicguard.neopg.flic2

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.mm.neopanicguard.neopg.R

class Flic2ProductInfoDialog: DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(activity)
        .createDialog()

    private fun AlertDialog.Builder.createDialog(): AlertDialog {
        val inflater = LayoutInflater.from(this@Flic2ProductInfoDialog.context)
        val sharedPreferences = activity?.getSharedPreferences("flic", Context.MODE_PRIVATE)
        val rootView = inflater.inflate(R.layout.fragment_flic_2_product_info, null, false)
        val button = Flic2ManagerPG.connectedButton
        // Shows "--" when no button is connected or the serial number is null.
        rootView.findViewById<TextView>(R.id.imeiTextView).text = "SERIAL: ${button?.serialNumber ?:"--"}"

        val level = button?.lastKnownBatteryLevel
        // A fresh reading replaces the cached one. Otherwise the cache is read, so the dialog
        // still shows a percentage when the button is disconnected.
        val lastLevel = if (level != null) {
            sharedPreferences!!.edit().putInt("battery_level", level.estimatedPercentage).apply()
            level.estimatedPercentage
        } else {
            sharedPreferences!!.getInt("battery_level", 97)
        }
        rootView.findViewById<TextView>(R.id.firmwareTextView).text = "Battery Level: $lastLevel%"

        setView(rootView)
        setTitle(R.string.bluetooth_product_info)
        // The dialog can only be closed with the OK button.
        setCancelable(false)
        setPositiveButton(resources.getString(R.string.ok)) {_: DialogInterface, _: Int ->
            dialog?.dismiss()
        }
        return this.create()
    }
}
