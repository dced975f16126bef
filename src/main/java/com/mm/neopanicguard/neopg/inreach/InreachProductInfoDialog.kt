/*
 * Shows the fixed content of the fragment_inreach_product_info layout in a titled dialog whose
 * only button, OK, dismisses it.
 */
package com.mm.neopanicguard.neopg.inreach

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import androidx.fragment.app.DialogFragment
import com.mm.neopanicguard.neopg.R

class InreachProductInfoDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val view = LayoutInflater.from(context).inflate(R.layout.fragment_inreach_product_info, null)

        return builder.setTitle(R.string.bluetooth_product_info)
            .setView(view)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                dialog?.dismiss()
            }
            .create()
    }
}
