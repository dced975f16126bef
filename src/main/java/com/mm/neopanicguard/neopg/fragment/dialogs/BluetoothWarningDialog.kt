package com.mm.neopanicguard.neopg.fragment.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.mm.neopanicguard.neopg.R

/**
 * Shown once a panic button is paired: the button can only raise an alert while Bluetooth stays
 * on and the button is near the phone. The only way out is OK, which tells the host activity
 * (a BluetoothWarningCallback) through onAccept.
 */
class BluetoothWarningDialog : DialogFragment() {

    interface BluetoothWarningCallback {
        fun onAccept()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        return AlertDialog.Builder(activity)
            .setTitle(R.string.bluetooth_warning_title)
            .setMessage(R.string.bluetooth_warning_message)
            .setPositiveButton(R.string.ok) { _, _ ->
                (activity as? BluetoothWarningCallback)?.onAccept()
            }
            .create()
    }
}
