// Stand-in for the VSN V.ALRT connect library's ScannedDevice (com.vsnmobil.vsnconnect, not served
// by any registry): a V.ALRT button found by a scan. The app keeps the paired one as Gson JSON.
package com.vsnmobil.vsnconnect.adapter;

public class ScannedDevice {

    private String deviceName;
    private String deviceMac;
    private int rssi;

    public ScannedDevice() {
    }

    public ScannedDevice(String deviceName, String deviceMac, int rssi) {
        this.deviceName = deviceName;
        this.deviceMac = deviceMac;
        this.rssi = rssi;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** The Bluetooth address, "AA:BB:CC:DD:EE:FF". */
    public String getDeviceMac() {
        return deviceMac;
    }

    public int getRssi() {
        return rssi;
    }
}
