// Stand-in for the Flic 1 library's FlicManager (io.flic.poiclib, not served by any registry):
// holds the app's credentials and the known buttons (saved in the app's private preferences, as
// the library keeps its own database), and offers the pairing wizard. The buttons themselves are
// played by FlicRadio. Callbacks run on the main thread.
package io.flic.poiclib;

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

public final class FlicManager {

    private static final String PREFS = "poiclib_buttons";
    private static final String KEY_BUTTONS = "buttons";

    private static FlicManager manager;

    private final Context context;
    private final String appId;
    private final String appSecret;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<FlicButton> knownButtons = new ArrayList<>();
    private final FlicScanWizard scanWizard = new FlicScanWizard(this);

    private FlicManager(Context context, String appId, String appSecret) {
        this.context = context;
        this.appId = appId;
        this.appSecret = appSecret;
        load();
    }

    /** Sets the library up with the app's Flic credentials; both must be given. */
    public static synchronized void init(Context context, String appId, String appSecret) {
        if (appId == null || appId.isEmpty() || appSecret == null || appSecret.isEmpty()) {
            throw new IllegalArgumentException("Flic app id and secret are required");
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (manager == null || manager.context != app || !manager.appId.equals(appId) || !manager.appSecret.equals(appSecret)) {
            manager = new FlicManager(app, appId, appSecret);
        }
    }

    /** Throws IllegalStateException before init(). */
    public static synchronized FlicManager getManager() {
        if (manager == null) {
            throw new IllegalStateException("FlicManager.init() has not been called");
        }
        return manager;
    }

    public synchronized List<FlicButton> getKnownButtons() {
        return new ArrayList<>(knownButtons);
    }

    public FlicScanWizard getScanWizard() {
        return scanWizard;
    }

    /** The button disconnects and is no longer known. */
    public void forgetButton(FlicButton button) {
        if (button == null) {
            return;
        }
        synchronized (this) {
            knownButtons.remove(button);
            save();
        }
        post(button::forget);
    }

    // ---- used by the other classes of the stand-in ----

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

    synchronized FlicButton find(String bdAddr) {
        for (FlicButton b : knownButtons) {
            if (b.getBdAddr().equalsIgnoreCase(bdAddr)) {
                return b;
            }
        }
        return null;
    }

    synchronized FlicButton addPaired(FlicRadio.Nearby nearby) {
        FlicButton button = new FlicButton(this, nearby.bdAddr, nearby.serialNumber, nearby.batteryPercent);
        button.pairedAndConnected();
        knownButtons.add(button);
        save();
        return button;
    }

    private void load() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_BUTTONS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                knownButtons.add(new FlicButton(this, o.getString("bdAddr"), o.getString("serialNumber"), o.optInt("battery", 0)));
            }
        } catch (JSONException e) {
            knownButtons.clear();
        }
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (FlicButton b : knownButtons) {
                array.put(new JSONObject()
                        .put("bdAddr", b.getBdAddr())
                        .put("serialNumber", b.getSerialNumber())
                        .put("battery", b.getBatteryLevel()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_BUTTONS, array.toString()).apply();
    }
}
