package com.mm.neopanicguard.neopg.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.mm.neopanicguard.neopg.Application;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.activity.BaseAlertFragment;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.receiver.BackgroundSensorEventListener;
import com.mm.neopanicguard.neopg.util.Utils;

/**
 * Shake-to-alert while no screen of the app is visible. On screen, the activity's own shake
 * tracking fills the progress wheel; in the background nothing shows, so this service counts the
 * shake bursts itself: shaking without a pause longer than MAX_PAUSE_MS for PROFILE_SHAKE_LENGTH
 * seconds raises the alert, as a full wheel does. It acts only while the profile has shake
 * activation, BaseAlertFragment.TRACK_SHAKE_SERVICE is set and the app is tracking.
 * LocationService stops it when the user is logged out.
 */
public class ShakeService extends BaseForegroundService {

    static final long MAX_PAUSE_MS = 400;

    private SensorManager sensorManager;
    private BackgroundSensorEventListener sensorListener;
    private boolean receiverRegistered = false;
    private long burstStart = 0;
    private long lastShake = 0;

    private final BroadcastReceiver shakeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onShake(SystemClock.elapsedRealtime());
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (sensorListener == null) {
            sensorListener = new BackgroundSensorEventListener(getApplicationContext());
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(BackgroundSensorEventListener.ACTION_SHAKE_EVENT);
            // Shake broadcasts come from inside the app only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(shakeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(shakeReceiver, filter);
            }
            receiverRegistered = true;
        }
        return START_STICKY;
    }

    void onShake(long now) {
        if (!shouldTrack()) {
            burstStart = 0;
            return;
        }
        if (burstStart == 0 || now - lastShake > MAX_PAUSE_MS) {
            burstStart = now;
        }
        lastShake = now;
        if (now - burstStart >= Session.PROFILE_SHAKE_LENGTH * 1000L) {
            burstStart = 0;
            Utils.startAlert(getApplicationContext());
        }
    }

    private boolean shouldTrack() {
        boolean visible = getApplicationContext() instanceof Application
                && ((Application) getApplicationContext()).isVisible();
        return !visible
                && Session.PROFILE_SHAKE_TO_ACTIVATE
                && BaseAlertFragment.TRACK_SHAKE_SERVICE
                && Session.appState == Storage.AppState.TRACK;
    }

    @Override
    public void onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(shakeReceiver);
            receiverRegistered = false;
        }
        if (sensorManager != null && sensorListener != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
