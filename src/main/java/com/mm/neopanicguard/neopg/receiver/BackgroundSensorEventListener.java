/*
 * Detects a shake gesture from accelerometer samples and announces it with a shake broadcast. A
 * sample counts when one axis has moved past the threshold since the last counted sample. Two
 * counted samples less than 200 ms apart fire the broadcast and clear the state. pauseTracking
 * gates the detector, and the threshold follows the Session profile strength.
 */
package com.mm.neopanicguard.neopg.receiver;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import com.mm.neopanicguard.neopg.cache.Session;

public class BackgroundSensorEventListener implements SensorEventListener {
    public final static String ACTION_MOVEMENT_EVENT = "com.mm.dalbedor.MOVEMENT_EVENT";
    public final static String ACTION_SHAKE_EVENT = "com.mm.dalbedor.SHAKE_EVENT";
    private final static int MAX_TOTAL_DURATION_OF_SHAKE = 300;
    private final static int MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE = 200;
    private final static int MIN_DIRECTION_CHANGE = 2;
    public static final String TAG = "BackgroundEventListener";
    private int minShakeForce = 10;
    private int minMovementForce = 10;
    private long mFirstDirectionChangeTime = 0;
    private int mDirectionChangeCount = 0;
    private float lastX = 0;
    private float lastY = 0;
    private float lastZ = 0;
    private long mLastDirectionChangeTime;
    private Context context;
    private long lastShake = System.currentTimeMillis();
    private boolean isPause=false;

    public BackgroundSensorEventListener(Context context) {
        this.context = context;
    }

    /**
     * accelerometer detection
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(isPause)
                return;

        long currentTime = System.currentTimeMillis();
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        double forceX = Math.abs(x - lastX);
        double forceY = Math.abs(y - lastY);
        double forceZ = Math.abs(z - lastZ);

        // Quieter samples leave all state untouched, but the time they take still counts toward
        // the 200 ms gap.
        if (forceX > getShakeForce() || forceY > getShakeForce() || forceZ > getShakeForce()) {
            // A new attempt sets both timestamps to now, so the gap below is 0 and this sample
            // becomes change one.
            if (mFirstDirectionChangeTime == 0L) {
                mFirstDirectionChangeTime = currentTime;
                mLastDirectionChangeTime = currentTime;
            }

            long lastChangeWasAgo = currentTime - mLastDirectionChangeTime;
            if (lastChangeWasAgo < MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE) {
                // current direction change count
                mLastDirectionChangeTime = currentTime;
                mDirectionChangeCount++;

                lastX = x;
                lastY = y;
                lastZ = z;

                // Example: changes at 0 ms and 150 ms give count 2 and duration 150, so the
                // broadcast fires; a second change 250 ms after the first would reset instead.
                if (mDirectionChangeCount >= MIN_DIRECTION_CHANGE) {
                    // check total duration
                    long totalDuration = currentTime - mFirstDirectionChangeTime;

                    if (totalDuration < MAX_TOTAL_DURATION_OF_SHAKE) {
                        Intent movementEvent = new Intent(ACTION_SHAKE_EVENT);
                        context.sendBroadcast(movementEvent);
                        resetShakeParameters();
                        lastShake = System.currentTimeMillis();
                    }


                }
            } else {
                // The sample that found the long gap is not counted, and the next one is compared
                // against the zeroed reference values.
                resetShakeParameters();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void resetShakeParameters() {
        mFirstDirectionChangeTime = 0;
        mDirectionChangeCount = 0;
        mLastDirectionChangeTime = 0;
        lastX = 0;
        lastY = 0;
        lastZ = 0;
    }

    /**
     * Pausing makes onSensorChanged return at once and drops any attempt in progress; a call with
     * the current value does nothing and logs nothing.
     */
    public void pauseTracking(boolean pause)
    {
        if(isPause==pause)
            return;
        Log.d(TAG, "onSensorChanged::pauseTracking = " + pause);
        if (pause)
            resetShakeParameters();
        isPause=pause;

    }
    /**
     * Read on every check, so a new profile strength applies at once; a strength of 50 gives 11 +
     * 5 = 16.
     */
    public double getShakeForce() {
        return (11 + Session.PROFILE_SHAKE_STRENGTH/10);
    }
}
