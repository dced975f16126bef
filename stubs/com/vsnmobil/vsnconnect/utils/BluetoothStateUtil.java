// Stand-in for the VSN V.ALRT connect library's BluetoothStateUtil (com.vsnmobil.vsnconnect, not
// served by any registry): asks whether the phone holds a connection to a button.
package com.vsnmobil.vsnconnect.utils;

import android.content.Context;

import com.vsnmobil.vsnconnect.service.BluetoothLeService;

public final class BluetoothStateUtil {

    private BluetoothStateUtil() {
    }

    /** True while the button with this address is connected; false for a null address. */
    public static boolean checkConnectionState(Context context, String deviceMac) {
        return deviceMac != null && BluetoothLeService.isConnected(deviceMac);
    }
}
