// Stand-in for flic2lib-android's Flic2Manager (not served by any registry): keeps the paired Flic 2
// buttons (saved in the app's private preferences, as the library keeps its own database), scans
// for a pressed button and pairs it. The buttons themselves are played by Flic2Radio. Every
// callback runs on the Handler given to init().
package io.flic.flic2libandroid;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Flic2Manager {

    private static final String PREFS = "flic2lib_buttons";
    private static final String KEY_BUTTONS = "buttons";

    private static Flic2Manager instance;

    private final Context context;
    private final Handler handler;
    private final List<Flic2Button> buttons = new ArrayList<>();
    private Flic2ScanCallback scanCallback;

    private Flic2Manager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        load();
    }

    /**
     * Sets the manager up for the application. Calling it again for the same application returns
     * the manager already made.
     */
    public static synchronized Flic2Manager init(Context context, Handler handler) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new Flic2Manager(app, handler);
        }
        return instance;
    }

    /** Throws IllegalStateException before init(). */
    public static synchronized Flic2Manager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Flic2Manager.init() has not been called");
        }
        return instance;
    }

    /** The paired buttons. */
    public synchronized List<Flic2Button> getButtons() {
        return new ArrayList<>(buttons);
    }

    /**
     * Looks for a pressed button until one is paired or stopScan() is called. An already paired
     * button that is pressed is reported and the scan goes on.
     */
    public void startScan(Flic2ScanCallback callback) {
        post(() -> {
            if (scanCallback != null) {
                callback.onComplete(Flic2ScanCallback.RESULT_FAILED_ALREADY_RUNNING, 0, null);
                return;
            }
            if (!isBluetoothOn()) {
                callback.onComplete(Flic2ScanCallback.RESULT_FAILED_BLUETOOTH_OFF, 0, null);
                return;
            }
            scanCallback = callback;
            for (Flic2Radio.Nearby nearby : Flic2Radio.advertising()) {
                advertising(nearby);
            }
        });
    }

    /** Ends a scan; a pairing under way is dropped and no further scan callback comes. */
    public void stopScan() {
        post(() -> scanCallback = null);
    }

    /** Unpairs the button: it disconnects and is no longer in getButtons(). */
    public void forgetButton(Flic2Button button) {
        if (button == null) {
            return;
        }
        synchronized (this) {
            buttons.remove(button);
            save();
        }
        post(button::forget);
    }

    // ---- used by Flic2Button and Flic2Radio ----

    void post(Runnable r) {
        handler.post(r);
    }

    boolean isBluetoothOn() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (RuntimeException e) {
            return false;
        }
    }

    synchronized Flic2Button find(String bdAddr) {
        for (Flic2Button b : buttons) {
            if (b.getBdAddr().equalsIgnoreCase(bdAddr)) {
                return b;
            }
        }
        return null;
    }

    /** A button in range is pressed while it has no connection, so it advertises. */
    void advertising(Flic2Radio.Nearby nearby) {
        Flic2Button known = find(nearby.bdAddr);
        final Flic2ScanCallback callback = scanCallback;
        if (known != null) {
            if (callback != null) {
                callback.onDiscoveredAlreadyPairedButton(known);
            }
            known.tryToConnect();
            return;
        }
        if (callback == null || !isBluetoothOn()) {
            return;
        }
        callback.onDiscovered(nearby.bdAddr);
        post(() -> {
            if (scanCallback != callback || Flic2Radio.find(nearby.bdAddr) == null) {
                return;
            }
            callback.onConnected();
            post(() -> {
                if (scanCallback != callback || Flic2Radio.find(nearby.bdAddr) == null) {
                    return;
                }
                scanCallback = null;
                Flic2Button button = new Flic2Button(this, nearby.bdAddr, nearby.serialNumber, null);
                button.pairedAndReady(nearby.batteryPercent);
                synchronized (this) {
                    buttons.add(button);
                    save();
                }
                callback.onComplete(Flic2ScanCallback.RESULT_SUCCESS, 0, button);
            });
        });
    }

    private void load() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_BUTTONS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                BatteryLevel battery = o.has("battery") ? new BatteryLevel(o.getInt("battery")) : null;
                buttons.add(new Flic2Button(this, o.getString("bdAddr"), o.getString("serialNumber"), battery));
            }
        } catch (JSONException e) {
            buttons.clear();
        }
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (Flic2Button b : buttons) {
                JSONObject o = new JSONObject();
                o.put("bdAddr", b.getBdAddr());
                o.put("serialNumber", b.getSerialNumber());
                if (b.getLastKnownBatteryLevel() != null) {
                    o.put("battery", b.getLastKnownBatteryLevel().getEstimatedPercentage());
                }
                array.put(o);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_BUTTONS, array.toString()).apply();
    }
}
