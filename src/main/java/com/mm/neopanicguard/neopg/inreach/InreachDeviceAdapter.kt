/*
 * Backs a ListView of Bluetooth devices, filling each row of the resId layout with the device name
 * and address. The list handed in is both kept as list and passed to ArrayAdapter, so update and
 * clear change the adapter's own data before calling notifyDataSetChanged, while deviceList hands
 * out a copy.
 */
package com.mm.neopanicguard.neopg.inreach

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.mm.neopanicguard.neopg.R
import java.util.ArrayList

class InreachDeviceAdapter(context: Context, private val resId: Int, deviceList: MutableList<BluetoothDevice>)
    : ArrayAdapter<BluetoothDevice>(context, resId, deviceList) {
    private val list: MutableList<BluetoothDevice> = deviceList
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Builds a new ArrayList on each read, so callers can change it without touching the adapter's
     * rows.
     */
    val deviceList: ArrayList<BluetoothDevice>
        get() = ArrayList(list)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val device = getItem(position)

        val currentView: View

        // Reuses the recycled row when the ListView offers one, otherwise inflates a new row
        // without attaching it to a parent.
        currentView =
        if (convertView != null)
        {
            convertView
        }
        else
        {
            inflater.inflate(resId, null)
        }

        val deviceName: TextView = currentView.findViewById(R.id.device_name)
        val deviceAddress: TextView = currentView.findViewById(R.id.device_address)

        if (device != null) {
            deviceName.text = device.name
        }
        if (device != null) {
            deviceAddress.text = device.address
        }

        return currentView
    }

    fun update(newDevice: BluetoothDevice?) {
        if (newDevice == null || newDevice.address == null) return

        var isExist = false

        // Matching is by address only: a device whose address is already listed is not added
        // again, yet the list is still re-sorted and refreshed. Example: names "B", null, "A" end
        // up ordered null, "A", "B".
        for (device in list)
        {
            if (newDevice.address == device.address)
            {
                isExist = true
                break
            }
        }

        if (! isExist)
            list.add(newDevice)

        // Sort by name, devices without a name count as empty
        list.sortWith { device1, device2 -> (device1.name ?: "").compareTo(device2.name ?: "") }

        notifyDataSetChanged()
    }

    /**
     * Empties the list and calls notifyDataSetChanged, so the view refreshes at once.
     */
    override fun clear() {
        list.clear()
        notifyDataSetChanged()
    }
}
