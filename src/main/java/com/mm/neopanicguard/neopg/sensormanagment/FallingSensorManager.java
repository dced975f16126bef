package com.mm.neopanicguard.neopg.sensormanagment;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.mm.neopanicguard.neopg.receiver.ImpactSensorEvent;

/**
 * Watches the accelerometer for a fall: a moment of free fall followed shortly by a hard impact.
 * A fall is reported like an impact (ImpactSensorEvent's broadcast), which a man-down meeting acts on.
 */
public class FallingSensorManager implements SensorEventListener {

    private static final float FREE_FALL = 3f;      // m/s², total acceleration while falling
    private static final float IMPACT = 25f;        // m/s², total acceleration on landing
    private static final long IMPACT_WINDOW = 1000; // ms after the free fall

    private static FallingSensorManager instance;
    private final Context context;
    private long freeFallAt;

    private FallingSensorManager(Context context) {
        this.context = context.getApplicationContext();
        SensorManager sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public static synchronized FallingSensorManager getInstance(Context context) {
        if (instance == null) {
            instance = new FallingSensorManager(context);
        }
        return instance;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        double total = Math.sqrt(x * x + y * y + z * z);
        long now = System.currentTimeMillis();
        if (total < FREE_FALL) {
            freeFallAt = now;
        } else if (total > IMPACT && freeFallAt != 0 && now - freeFallAt <= IMPACT_WINDOW) {
            freeFallAt = 0;
            Intent fall = new Intent(ImpactSensorEvent.ACTION_MOVEMENT_EVENT);
            fall.putExtra("impact", true);
            context.sendBroadcast(fall);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
