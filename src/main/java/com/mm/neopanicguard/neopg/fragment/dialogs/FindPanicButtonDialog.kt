package com.mm.neopanicguard.neopg.fragment.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.flic.FlicManagerPG

/**
 * Shown while the paired Flic button's light flashes so that it can be found (the caller starts
 * the light with FlicManagerPG.startFindButton). Closing the dialog, by its button or by back,
 * turns the light off again.
 */
class FindPanicButtonDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity)
            .setTitle(R.string.find_panic_button_title)
            .setMessage(R.string.find_panic_button_message)
            .setPositiveButton(R.string.find_panic_button_stop, null)
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (FlicManagerPG.hasConnectedButton()) {
            FlicManagerPG.stopFindButton()
        }
    }
}
