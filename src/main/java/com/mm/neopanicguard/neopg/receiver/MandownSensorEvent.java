/*
 * Reports movement from accelerometer samples with the same gravity filter and change magnitude as
 * the impact detector, but against the lower movement threshold, one fifth of the impact value.
 * Each sample above it sends a movement broadcast. No quiet period follows a hit, so a long motion
 * sends one broadcast per sample.
 */
package com.mm.neopanicguard.neopg.receiver;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

public class MandownSensorEvent implements SensorEventListener {
    public final static String ACTION_MOVEMENT_EVENT = "com.mm.dalbedor.MOVEMENT_EVENT";
    public static final String TAG = "BackgroundSensor";
    private static double maxValueOfHeight = 15.0;
    private static double minValueOfHeight = 2.0;


    private final double alpha = 0.8f;
    private double[] gravity = {0, 0, 0};
    private double[] l_accel = {0, 0, 0};
    private double[] prev_l_accel = {0, 0, 0};
    private double[] delta = {0, 0, 0};
    private Context context;
    private double minMovementForce = 10;
    private double impactForce;
    private long lastShake = System.currentTimeMillis();
    private boolean isPause=false;

    public MandownSensorEvent(Context context) {
        this.context = context;
        updateSENSITIVITY();
    }
    /**
     * accelerometer detection
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(isPause)
            return;
        long currentTime=System.currentTimeMillis();
        // lastShake is set only at construction, so this skips just the first 5 seconds after the
        // listener is created.
        if(currentTime< lastShake +5000)
        {
            return;
        }
        // alpha is calculated as t / (t + dT)
        // with t, the low-pass filter's time-constant
        // and dT, the event delivery rate

        for (int i = 0; i < 3; i++) {
            gravity[i] = alpha * gravity[i] + (1 - alpha) * event.values[i];
            l_accel[i] = event.values[i] - gravity[i];// dynamic acceleration. remove gravity
            delta[i] = Math.abs(prev_l_accel[i] - l_accel[i]);// diff between last and current acceleration
        }

        double deltaMagnitude = Math.sqrt(delta[0] * delta[0] + delta[1] * delta[1] + delta[2] * delta[2]);

        // Example: sensitivity 1 gives an impact value of 200 and a threshold of 40; sensitivity
        // 10 gives 20 and 4.
        if (deltaMagnitude > minMovementForce) {
            Log.d("TAGG", "movement magnitude = " + deltaMagnitude + ", minMovementForce = " + minMovementForce);
            Intent movementEvent = new Intent(ACTION_MOVEMENT_EVENT);
            context.sendBroadcast(movementEvent);
        }

        // Saved after the check so each sample is compared with the one before it.
        for (int i = 0; i < 3; i++) {
            prev_l_accel[i] = l_accel[i];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void updateSENSITIVITY() {
        impactForce = (11 - context.getSharedPreferences("pg_mandown_preferences", Context.MODE_PRIVATE).getInt("sensitivity", 1)) * 20;
        minMovementForce = impactForce / 5;
    }
}
