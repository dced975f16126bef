// Stand-in for the VSN V.ALRT connect library's BluetoothLeService (com.vsnmobil.vsnconnect, not
// served by any registry): the service that keeps the phone connected to a V.ALRT button. Bound,
// it connects to an address and scans; started, it takes the commands ACTION_TOGGLE_ALERT,
// ACTION_STEALTH_MODE and ACTION_LOGOUT. It broadcasts ACTION_GATT_CONNECTED,
// ACTION_GATT_DISCONNECTED, ACTION_DATA_BATTERY_LEVEL and, for a press of a connected button,
// ACTION_BUTTON_PRESSED (extra EXTRA_DEVICE_MAC). The buttons themselves are played by VsnRadio.
package com.vsnmobil.vsnconnect.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.vsnmobil.vsnconnect.adapter.ScannedDevice;

import java.util.HashSet;
import java.util.Set;

public class BluetoothLeService extends Service {

    public static final String ACTION_GATT_CONNECTED = "com.vsnmobil.vsnconnect.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.vsnmobil.vsnconnect.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_DATA_BATTERY_LEVEL = "com.vsnmobil.vsnconnect.ACTION_DATA_BATTERY_LEVEL";
    public static final String ACTION_BUTTON_PRESSED = "com.vsnmobil.vsnconnect.ACTION_BUTTON_PRESSED";
    public static final String ACTION_TOGGLE_ALERT = "com.vsnmobil.vsnconnect.ACTION_TOGGLE_ALERT";
    public static final String ACTION_STEALTH_MODE = "com.vsnmobil.vsnconnect.ACTION_STEALTH_MODE";
    public static final String ACTION_LOGOUT = "com.vsnmobil.vsnconnect.ACTION_LOGOUT";
    public static final String EXTRA_DEVICE_MAC = "com.vsnmobil.vsnconnect.EXTRA_DEVICE_MAC";
    /** Battery percent, with ACTION_DATA_BATTERY_LEVEL. */
    public static final String EXTRA_DATA = "com.vsnmobil.vsnconnect.EXTRA_DATA";

    /** Told of each button a scan finds. */
    public interface ScanCallback {
        void onDeviceFound(ScannedDevice device);
    }

    /** What a bound client gets. */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private static final Set<String> connected = new HashSet<>();
    private static BluetoothLeService running;

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The address this service keeps connected, reconnecting when the button comes back. */
    private String wantedAddress;
    private ScanCallback scanCallback;
    private boolean alertOn;
    private boolean stealthMode;

    /** True while the phone holds a connection to the button with this address. */
    public static boolean isConnected(String deviceMac) {
        synchronized (connected) {
            return connected.contains(deviceMac.toUpperCase());
        }
    }

    /** True when the app has a paired button stored (its PAIRED_DEVICE_PREF preferences). */
    public static boolean isPaired(Context context) {
        return context.getSharedPreferences(context.getPackageName() + ".activity.PAIRED_DEVICE_PREF", Context.MODE_PRIVATE)
                .contains(context.getPackageName() + ".activity.PAIRED_DEVICE_EXTRA");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_TOGGLE_ALERT.equals(action)) {
            alertOn = !alertOn;
        } else if (ACTION_STEALTH_MODE.equals(action)) {
            stealthMode = true;
            alertOn = false;
        } else if (ACTION_LOGOUT.equals(action)) {
            disconnect();
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopScan();
        disconnect();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /** False when the phone has no Bluetooth. */
    public boolean initialize() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /**
     * Connects to the button with this address now if it is in range and Bluetooth is on, else as
     * soon as it comes in range. False for a missing address or without Bluetooth.
     */
    public boolean connect(String address) {
        if (address == null || BluetoothAdapter.getDefaultAdapter() == null) {
            return false;
        }
        wantedAddress = address.toUpperCase();
        handler.post(this::tryToConnect);
        return true;
    }

    /** Drops the connection and stops reconnecting. */
    public void disconnect() {
        String address = wantedAddress;
        wantedAddress = null;
        if (address != null) {
            lost(address);
        }
    }

    /** Reports every button in range that is not connected, now and as more come, until stopScan. */
    public void startScan(ScanCallback callback) {
        scanCallback = callback;
        handler.post(() -> {
            if (scanCallback != callback || !bluetoothOn()) {
                return;
            }
            for (VsnRadio.Nearby n : VsnRadio.inRange()) {
                found(n);
            }
        });
    }

    public void stopScan() {
        scanCallback = null;
    }

    /** Whether the last ACTION_TOGGLE_ALERT left the button's alert on. */
    public boolean isAlertOn() {
        return alertOn;
    }

    public boolean isStealthMode() {
        return stealthMode;
    }

    // ---- driven by VsnRadio on the main thread ----

    static BluetoothLeService running() {
        return running;
    }

    void found(VsnRadio.Nearby n) {
        if (scanCallback != null && !isConnected(n.mac)) {
            scanCallback.onDeviceFound(new ScannedDevice(n.name, n.mac, n.rssi));
        }
    }

    void tryToConnect() {
        VsnRadio.Nearby n = wantedAddress == null ? null : VsnRadio.find(wantedAddress);
        if (n == null || !bluetoothOn() || isConnected(n.mac)) {
            return;
        }
        synchronized (connected) {
            connected.add(n.mac);
        }
        sendBroadcast(new Intent(ACTION_GATT_CONNECTED).putExtra(EXTRA_DEVICE_MAC, n.mac));
        sendBroadcast(new Intent(ACTION_DATA_BATTERY_LEVEL).putExtra(EXTRA_DEVICE_MAC, n.mac).putExtra(EXTRA_DATA, n.batteryPercent));
    }

    void pressed(String mac) {
        if (isConnected(mac)) {
            sendBroadcast(new Intent(ACTION_BUTTON_PRESSED).putExtra(EXTRA_DEVICE_MAC, mac));
        }
    }

    void lost(String mac) {
        boolean was;
        synchronized (connected) {
            was = connected.remove(mac);
        }
        if (was) {
            sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED).putExtra(EXTRA_DEVICE_MAC, mac));
        }
    }

    private static boolean bluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
