// Not part of the VSN connect library: the stand-in's driving hook. It plays the physical V.ALRT
// buttons near the phone, so that a run or a test can make a button come in range (a scan then
// finds it and a wanted connection is made), be pressed, and go away.
package com.vsnmobil.vsnconnect.service;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VsnRadio {

    /** A physical button in radio range. */
    static final class Nearby {
        final String mac;
        final String name;
        final int batteryPercent;
        final int rssi = -60;

        Nearby(String mac, String name, int batteryPercent) {
            this.mac = mac;
            this.name = name;
            this.batteryPercent = batteryPercent;
        }
    }

    private static final Map<String, Nearby> nearby = new LinkedHashMap<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private VsnRadio() {
    }

    /** A button comes in range, e.g. bringNear("AA:BB:CC:DD:EE:01", "V.ALRT", 90). */
    public static void bringNear(String mac, String name, int batteryPercent) {
        Nearby n = new Nearby(mac.toUpperCase(), name, batteryPercent);
        synchronized (nearby) {
            nearby.put(n.mac, n);
        }
        handler.post(() -> {
            BluetoothLeService service = BluetoothLeService.running();
            if (service != null) {
                service.found(n);
                service.tryToConnect();
            }
        });
    }

    /** The button is pressed; a connected one tells the app. */
    public static void press(String mac) {
        String key = mac.toUpperCase();
        if (find(key) == null) {
            throw new IllegalStateException("No V.ALRT button " + mac + " is near; call bringNear first");
        }
        handler.post(() -> {
            BluetoothLeService service = BluetoothLeService.running();
            if (service != null) {
                service.pressed(key);
            }
        });
    }

    /** The button leaves radio range. */
    public static void takeAway(String mac) {
        String key = mac.toUpperCase();
        synchronized (nearby) {
            nearby.remove(key);
        }
        handler.post(() -> {
            BluetoothLeService service = BluetoothLeService.running();
            if (service != null) {
                service.lost(key);
            }
        });
    }

    /** No button is near any more (between tests). */
    public static void reset() {
        synchronized (nearby) {
            nearby.clear();
        }
    }

    static Nearby find(String mac) {
        synchronized (nearby) {
            return nearby.get(mac.toUpperCase());
        }
    }

    static List<Nearby> inRange() {
        synchronized (nearby) {
            return new ArrayList<>(nearby.values());
        }
    }
}
