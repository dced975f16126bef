/*
 * Shows the devices of an InreachDeviceAdapter as a single-choice list in a dialog and forwards a
 * tap or the cancel button to an InreachDialogCallback. The adapter and callback are plain fields
 * set through setAdapter and setCallback before the dialog is created; if either is missing the
 * list stays empty or taps are only logged.
 */
package com.mm.neopanicguard.neopg.inreach

import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import com.mm.neopanicguard.neopg.R
import com.mm.neopanicguard.neopg.util.L

class InreachDevicesListDialog : DialogFragment() {
    private var mAdapter: InreachDeviceAdapter? = null
    private var mBlueToothCallback: InreachDialogCallback? = null

    fun setAdapter(adapter: InreachDeviceAdapter) {
        mAdapter = adapter
    }

    fun setCallback(callback: InreachDialogCallback) {
        mBlueToothCallback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val view = LayoutInflater.from(context).inflate(R.layout.fragment_group_list, null)

        val listView: ListView = view.findViewById(R.id.groups_list)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE

        if (mAdapter != null) {
            listView.adapter = mAdapter
        } else {
            L.e("Set ScannedDeviceAdapter instance")
        }

        // A tap passes the adapter's item at that position to onDeviceSelected and does not
        // dismiss the dialog here.
        listView.onItemClickListener = AdapterView.OnItemClickListener {
                adapterView,
                v,
                i,
                l,
            ->
            if (mBlueToothCallback != null) {
                mBlueToothCallback!!.onDeviceSelected(mAdapter!!.getItem(i))
            } else {
                L.e("Set BluetoothDialogCallback instance")
            }
        }

        listView.dividerHeight = 0

        return builder.setTitle(R.string.bluetooth_select_an_accessory)
            .setView(view)
            .setCancelable(false)
            .setNeutralButton(getString(R.string.cancel)) { _, _ ->
                dialog?.dismiss()
                // Cancel notifies the callback only when setCallback was called.
                mBlueToothCallback?.onDismissBluetoothDialog()
            }
            .create()
    }

    /**
     * Redraws the rows from the adapter's current data each time the dialog resumes.
     */
    override fun onResume() {
        super.onResume()
        if (mAdapter != null) {
            mAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * onDeviceSelected may receive null because ArrayAdapter.getItem is nullable;
     * onDismissBluetoothDialog follows the cancel button after the dialog is dismissed.
     */
    interface InreachDialogCallback {
        fun onDismissBluetoothDialog()

        fun onDeviceSelected(bluetoothDevice: BluetoothDevice?)
    }
}
