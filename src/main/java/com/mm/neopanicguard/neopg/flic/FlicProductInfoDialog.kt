/*
 * Builds a dialog showing the serial number and battery level of FlicManagerPG.connectedButton.
 * While a button object exists, its battery level is saved to the flic SharedPreferences;
 * otherwise the last saved level is shown. The dialog is not cancelable, so only OK closes it.
 */
package com.mm.neopanicguard.neopg.flic

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.mm.neopanicguard.neopg.R

class FlicProductInfoDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(context)
        val contentLayout = inflater.inflate(R.layout.fragment_flic_product_info, null)

        // Shows -- when no button is stored or it has no serial number.
        val bleAddr = FlicManagerPG.connectedButton?.serialNumber ?: "--"
        (contentLayout.findViewById<View>(R.id.imeiTextView) as TextView).text =
            "SERIAL: $bleAddr"
        var batteryInfo = FlicManagerPG.connectedButton?.batteryLevel
        // prefs is null if the fragment has no activity, and either branch below then throws
        // through !!.
        var prefs = activity?.getSharedPreferences("flic", Context.MODE_PRIVATE)

        // Remember the last known battery level for when no button is connected
        if (batteryInfo != null) {
            prefs!!.edit().putInt("battery_level", batteryInfo).apply()
        } else {

            // Before any level has ever been saved, this shows the fallback 97.
            batteryInfo = prefs!!.getInt("battery_level", 97)
        }

        (contentLayout.findViewById<View>(R.id.firmwareTextView) as TextView).text =
            "Battery Level: $batteryInfo%"


        return AlertDialog.Builder(activity)
            .setTitle(R.string.bluetooth_product_info)
            .setView(contentLayout)
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.ok)
            ) { dialog, which -> getDialog()?.dismiss() }.create()
    }
}
