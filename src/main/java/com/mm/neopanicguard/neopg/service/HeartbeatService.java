/*
 * Makes the device pulse with a short double vibration every four seconds while the service runs,
 * holding a partial wake lock so the CPU keeps the timer alive. Start intents begin the pulse; a
 * start with the "stopPulse" extra set, or with a null intent, ends it. Timer, task and wake lock
 * live in fields shared by onStartCommand and onDestroy, and isstart keeps repeated starts from
 * stacking timers.
 */
package com.mm.neopanicguard.neopg.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import java.util.Timer;
import java.util.TimerTask;

public class HeartbeatService extends BaseForegroundService {
    Timer hearbeat;
    Vibrator vibrator;
    /**
     * Read as off/on durations in milliseconds, starting with a delay: wait 300, buzz 30, wait
     * 100, buzz 30, wait 300, which is 760 ms in all and well inside the 4 s period.
     */
    long pattern[] = new long[] {300, 30, 100, 30, 300};
    boolean isstart = false;
    private PowerManager.WakeLock wakeLockService;
    TimerTask timerTask;
    public HeartbeatService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, as on a sticky restart, falls into the stop branch too.
        if (intent != null && !intent.getBooleanExtra("stopPulse", false) ) {
            // Without this guard every start would acquire another wake lock and schedule another
            // timer.
            if (!isstart) {
                PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
                wakeLockService = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BeaconWakeLock");
                wakeLockService.acquire();
                isstart = true;
                hearbeat = new Timer();
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                timerTask =  new TimerTask() {
                    @Override
                    public void run() {
                            // A repeat index of -1 plays the pattern once per tick.
                            vibrator.vibrate(pattern, -1);
                    }
                };
                // First pulse after 4 s, then one every 4 s on the timer's own thread.
                hearbeat.schedule(timerTask, 4 * 1000, 4 * 1000); // 4 sec
            }

        } else {
            isstart = false;
            if (hearbeat!=null){
                hearbeat.cancel();
                hearbeat = null;
                timerTask.cancel();
                timerTask = null;
            }
            try {
                if (wakeLockService!=null){
                    wakeLockService.release();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Once stopped, the service is not recreated after being killed.
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (hearbeat!=null){
            hearbeat.cancel();
        }
        // Releasing a lock that is no longer held can throw, so the error is only printed.
        try {
            if (wakeLockService!=null){
                wakeLockService.release();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Binding is not supported and only started use works.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

}
