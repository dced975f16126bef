/*
 * Detects a sharp impact from accelerometer samples. Each sample feeds a low-pass filter that
 * tracks gravity, and subtracting gravity leaves the dynamic acceleration. The size of that
 * acceleration's change since the previous sample is compared with a threshold read from shared
 * preferences. A hit calls the optional alert listener, sends a broadcast carrying an "impact"
 * extra and starts a 5 second quiet period.
 */
package com.mm.neopanicguard.neopg.receiver;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

public class ImpactSensorEvent implements SensorEventListener {
    public final static String ACTION_MOVEMENT_EVENT = "com.mm.dalbedor.IMPACT_EVENT";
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
    /**
     * Set at construction too, so samples in the first 5 seconds after creation are ignored.
     */
    private long lastShake = System.currentTimeMillis();
    private boolean isPause = false;
    private OnAlertListener onAlertListener;

    public ImpactSensorEvent(Context context) {
        this.context = context;
        updateSENSITIVITY();
    }

    /**
     * accelerometer detection
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (isPause)
            return;
        long currentTime = System.currentTimeMillis();
        // Returning here skips the filter, so gravity and the previous acceleration keep their
        // values through the quiet period.
        if (currentTime < lastShake + 5000) {
            return;
        }

        // alpha is calculated as t / (t + dT)
        // with t, the low-pass filter's time-constant
        // and dT, the event delivery rate
        for (int i = 0; i < 3; i++) {
            // Gravity keeps 80% of its old value: starting from zero, a steady 9.8 reading gives
            // gravity 1.96 and dynamic acceleration 7.84 on the first sample.
            gravity[i] = alpha * gravity[i] + (1 - alpha) * event.values[i];
            l_accel[i] = event.values[i] - gravity[i];// dynamic acceleration. remove gravity
            delta[i] = Math.abs(prev_l_accel[i] - l_accel[i]);// diff between last and current acceleration
        }

        double deltaMagnitude = Math.sqrt(delta[0] * delta[0] + delta[1] * delta[1] + delta[2] * delta[2]);

        if (deltaMagnitude > impactForce) {
            if (onAlertListener != null)
                onAlertListener.alertRaised();

            Log.d("TAGG", "impact magnitude = " + deltaMagnitude + ", impactForce = " + impactForce);
            Intent impactEvent = new Intent(ACTION_MOVEMENT_EVENT);
            impactEvent.putExtra("impact", true);
            context.sendBroadcast(impactEvent);
            lastShake = currentTime;
        }

        for (int i = 0; i < 3; i++) {
            prev_l_accel[i] = l_accel[i];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void updateSENSITIVITY() {
        // The stored sensitivity, default 1, maps inversely to the threshold: 1 gives (11 - 1) *
        // 20 = 200 and 10 gives 20; it is read only here, so call this again after the preference
        // changes.
        impactForce = (11 - context.getSharedPreferences("pg_mandown_preferences", Context.MODE_PRIVATE).getInt("sensitivity", 1)) * 20;
        minMovementForce = impactForce / 5;
    }

    public void setOnAlertListener(OnAlertListener onAlertListener) {
        this.onAlertListener = onAlertListener;
    }

    public interface OnAlertListener
    {
        void alertRaised();
    }
}
