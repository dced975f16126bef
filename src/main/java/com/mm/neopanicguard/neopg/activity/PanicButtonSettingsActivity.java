/*
 * Loads the paired button from private preferences, where it is kept as Gson JSON, and shows its
 * name, address and connection state. It binds the Bluetooth LE service only when a button is
 * paired, so that unpairing can disconnect it. While the screen is started, a receiver listens for
 * connect, disconnect and battery broadcasts and refreshes the labels; it is registered in onStart
 * and removed in onStop. The service binding lasts from showDevice to onDestroy. showDevice must
 * run after the view fields are set, since the label updates write to them.
 */
package com.mm.neopanicguard.neopg.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.lokalise.sdk.LokaliseContextWrapper;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.cache.Session;
import com.vsnmobil.vsnconnect.adapter.ScannedDevice;
import com.vsnmobil.vsnconnect.service.BluetoothLeService;
import com.vsnmobil.vsnconnect.utils.BluetoothStateUtil;

/**
 * Settings of the paired VSN Bluetooth panic button: its name and address, whether it is
 * connected, its battery level once the button reports it, the help page, and unpairing. The
 * state follows the Bluetooth service's broadcasts while the screen is visible. Start it through
 * PanicButtonSettingsActivity_, which sets the layout and binds the views and clicks.
 */
public class PanicButtonSettingsActivity extends AppCompatActivity {

    TextView textViewDeviceName;
    TextView textViewConnectionState;
    TextView textViewBatteryLevel;
    View textViewUnpair;

    /**
     * Null when nothing is paired or the stored JSON gives null; every use below tests it first.
     */
    private ScannedDevice pairedDevice;
    /**
     * Set only between onServiceConnected and onServiceDisconnected; onUnpair skips the disconnect
     * while it is null, e.g. when the binding has not completed yet.
     */
    private BluetoothLeService service;
    /**
     * True only when bindService succeeded in showDevice; onDestroy unbinds only then, since
     * unbinding a connection that was never bound throws.
     */
    private boolean bound;
    /**
     * Lets onStop unregister exactly once per registration made in onStart.
     */
    private boolean receiverRegistered;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((BluetoothLeService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Battery readings from other devices are ignored: the MAC in the extra must match the
            // paired one, regardless of letter case. Every broadcast of the three filtered actions
            // still refreshes the connection label below.
            if (BluetoothLeService.ACTION_DATA_BATTERY_LEVEL.equals(intent.getAction())
                    && pairedDevice != null
                    && pairedDevice.getDeviceMac().equalsIgnoreCase(intent.getStringExtra(BluetoothLeService.EXTRA_DEVICE_MAC))) {
                // -1 stands for a missing extra, and any negative level keeps the text already
                // shown; a level of 0 is still displayed.
                int level = intent.getIntExtra(BluetoothLeService.EXTRA_DATA, -1);
                if (level >= 0) {
                    textViewBatteryLevel.setText(getString(R.string.panic_button_battery_level, level));
                }
            }
            showConnectionState();
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with Lokalise so that the strings this screen loads go
        // through its wrapper.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase));
    }

    /** Runs once the views are bound. */
    void showDevice() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        SharedPreferences prefs = getSharedPreferences(BluetoothConnectWizardActivity.PAIRED_DEVICE_PREF, MODE_PRIVATE);
        String json = prefs.getString(BluetoothConnectWizardActivity.PAIRED_DEVICE_EXTRA, null);
        // Gson maps the JSON saved by the connect wizard back to a ScannedDevice; no saved entry
        // means nothing is paired.
        pairedDevice = json == null ? null : new Gson().fromJson(json, ScannedDevice.class);
        if (pairedDevice == null) {
            textViewDeviceName.setText(R.string.bluetooth_not_paired);
            textViewUnpair.setVisibility(View.GONE);
        } else {
            textViewDeviceName.setText(getString(R.string.panic_button_device, pairedDevice.getDeviceName(), pairedDevice.getDeviceMac()));
            textViewUnpair.setVisibility(View.VISIBLE);
            // BIND_AUTO_CREATE creates the service if it is not running; the result is kept so
            // that only a real binding is undone.
            bound = bindService(new Intent(this, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The level stays unknown until a battery broadcast for this device arrives.
        textViewBatteryLevel.setText(R.string.panic_button_battery_unknown);
        showConnectionState();
    }

    void showConnectionState() {
        // The state is read live for the paired MAC rather than taken from the last broadcast, so
        // it is right even with no broadcast received.
        boolean connected = pairedDevice != null && BluetoothStateUtil.checkConnectionState(this, pairedDevice.getDeviceMac());
        textViewConnectionState.setText(connected ? R.string.bluetooth_connected_status : R.string.bluetooth_not_connected_status);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_DATA_BATTERY_LEVEL);
        registerReceiver(stateReceiver, filter);
        receiverRegistered = true;
        // Refreshes on every return to the screen, because changes made while stopped were not
        // received; it is skipped while the views are not bound.
        if (textViewConnectionState != null) {
            showConnectionState();
        }
    }

    @Override
    protected void onStop() {
        if (receiverRegistered) {
            unregisterReceiver(stateReceiver);
            receiverRegistered = false;
        }
        super.onStop();
    }

    void onHowItWorks() {
        HowItWorksWebViewActivity_.intent(this).buttonType(Session.ButtonTypes.vsn.getValue()).start();
    }

    /** Forgets the paired button and drops its connection. */
    void onUnpair() {
        // The entry is removed first, so a later showDevice finds nothing paired even if the
        // service is not bound yet.
        getSharedPreferences(BluetoothConnectWizardActivity.PAIRED_DEVICE_PREF, MODE_PRIVATE).edit()
                .remove(BluetoothConnectWizardActivity.PAIRED_DEVICE_EXTRA)
                .apply();
        if (service != null) {
            service.disconnect();
        }
        // Finishing leads to onDestroy, which undoes the service binding.
        finish();
    }

    void onBack() {
        finish();
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
        super.onDestroy();
    }
}
