/*
 * Runs two once-per-second countdowns, each on its own Timer thread, driven by intents with a
 * "mode" extra. "start" reads the duration and the man-down flag, builds the meeting countdown,
 * registers the accelerometer listeners and then starts the inactivity countdown. "update" adds
 * minutes and "updateMandown" reloads settings. Each meeting tick broadcasts the remaining time as
 * text and as seconds, and both countdowns, the impact listener and the movement receiver end in
 * startAlarm, which raises the alarm at most once per instance and stops the service.
 * Session.isMeetingRunning is shared: it is set before ticking starts, cleared in onDestroy, and
 * checked by the ticks so that leftover ticks cancel themselves.
 */
package com.mm.neopanicguard.neopg.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.activity.ActionActivity;
import com.mm.neopanicguard.neopg.activity.BaseActivity;
import com.mm.neopanicguard.neopg.activity.SplashActivity;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.Mandown;
import com.mm.neopanicguard.neopg.receiver.ImpactSensorEvent;
import com.mm.neopanicguard.neopg.receiver.MandownSensorEvent;
import com.mm.neopanicguard.neopg.registrationv2.notifications.NotificationsManager;
import com.mm.neopanicguard.neopg.util.Utils;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Foreground service that counts down a meeting. At zero it raises an alarm notification,
 * broadcasts MEETING_TIMER_INTENT and stops itself. With man-down enabled, a second countdown runs
 * for inactivity: a movement broadcast restarts it, and an impact raises the alarm at
 * once.
 */
public class MeetingTimerService extends BaseForegroundService {

    private static final String TAG = "MeetingTimerService";

    /**
     * Bundle keys read by onStartCommand and written by the newTimerService factories.
     */
    private static final String MINUTE_PARAM = "MINUTE_PARAM";
    private static final String HOUR_PARAM = "HOUR_PARAM";
    private static final String SECONDS_PARAM = "SECONDS_PARAM";
    private static final String MAN_DOWN_PARAM = "MANDOWN_PARAM";

    /**
     * Action of the broadcast sent by startAlarm; its boolean "mandown" extra is true when
     * inactivity or an impact raised the alarm and false when the meeting countdown did.
     */
    public static final String MEETING_TIMER_INTENT = "com.mm.neopanicguard.neopg.MEETING_TIMER_INTENT";

    int minuteParam;
    int hourParam;
    int secondsParam;
    boolean mandownFlag;
    /**
     * Shared by the alarm notification, the ActionActivity notification and removeNotification, so
     * each new notification replaces the previous one and one cancel clears it.
     */
    static int NOTIFICATION_ID = 33;

    private SensorManager sensorManager;
    private MeetingTimerTask meetingTimerTask = null;
    private ImpactSensorEvent impactListener;
    private MandownSensorEvent mandownSensorListener;
    private Mandown mandown;
    private MandownTimerTask mandownTimerTask;

    /**
     * Makes sure the movement receiver is registered only once, and that onDestroy unregisters it
     * only if it was registered.
     */
    boolean isMandownShakeEventRegistred = false;
    /**
     * Makes startAlarm one-shot; nothing resets it, so a service instance raises the alarm at most
     * once.
     */
    boolean alarmAlreadyStarted = false;
    /**
     * Two-digit hours, minutes and seconds; for example, 1 h 2 min 5 s gives 01:02:05.
     */
    private final static String timerString = "%02d:%02d:%02d";

    /**
     * Receives the movement broadcasts from inside the app, registered as not exported in
     * initMandown.
     */
    private BroadcastReceiver mandownShakeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An "impact" extra of true raises the man-down alarm at once; any other movement
            // broadcast restarts the inactivity countdown at its full length.
            boolean isImpactListner = intent.getBooleanExtra("impact", false);
            if (isImpactListner) {
                startAlarm(true);
            } else {
                if (mandownFlag) {
                    // Reads nonActivityTimeout from the current Mandown, so settings reloaded by
                    // "update" or "updateMandown" apply on the next reset; a timeout of 5 restarts
                    // the count at 300 seconds.
                    mandownTimerTask.resetTimer(mandown.nonActivityTimeout * 60);
                }
            }
        }
    };

    /**
     * Always registers the movement listener on the accelerometer, and registers the impact
     * listener on the same sensor only when man-down is enabled; both report at the UI rate. The
     * manager and the listeners are created lazily and kept in fields so that onDestroy can
     * unregister them.
     */
    private void startAccelerometerTracking() {
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        }

        if (mandownSensorListener == null) {
            mandownSensorListener = new MandownSensorEvent(getApplicationContext());
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(mandownSensorListener, sensor, SensorManager.SENSOR_DELAY_UI);

        if (mandownFlag) {
            if (impactListener == null) {
                impactListener = new ImpactSensorEvent(getApplicationContext());
                // An impact raises the man-down alarm, which then stops the service.
                impactListener.setOnAlertListener(() -> {
                    startAlarm(true);
                });
            } else {
                // An existing impact listener is kept and only refreshed through updateSENSITIVITY
                // before it is registered again.
                impactListener.updateSENSITIVITY();
            }
            Sensor impactSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(impactListener, impactSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Does nothing without man-down. Otherwise it registers the movement receiver once, stops any
     * previous inactivity countdown, and starts a fresh one from the latest Mandown timeout,
     * converted from minutes to seconds.
     */
    private void initMandown() {
        if (!mandownFlag) {
            return;
        }
        if (!isMandownShakeEventRegistred) {
            registerReceiver(mandownShakeReceiver, new IntentFilter("com.mm.dalbedor.MOVEMENT_EVENT"), Context.RECEIVER_NOT_EXPORTED);
            isMandownShakeEventRegistred = true;
        }
        // A TimerTask cannot be scheduled twice, so a restart stops the old task and builds a new
        // one instead of reusing it.
        if (mandownTimerTask != null) {
            mandownTimerTask.stopTimer();
        }
        mandown = new Mandown(getApplicationContext());
        mandownTimerTask = new MandownTimerTask(mandown.nonActivityTimeout * 60);
        mandownTimerTask.startTimer();
    }

    public MeetingTimerService() {
    }

    /**
     * Binding is not supported; the service is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Adds minutes to the running meeting countdown unless the total would pass 86400 seconds (24
     * hours). With 86000 seconds left, adding 10 minutes gives 86600, so the request is ignored.
     * This needs a countdown that "start" has already created.
     */
    private void updTimer(int mins) {
        if ((meetingTimerTask.seconds + mins * 60) > (86400))
            return;

        meetingTimerTask.addTime(mins * 60);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Intents without extras are ignored. "update" reloads the man-down settings before
        // extending the countdown, and "updateMandown" only reloads them; the inactivity task
        // picks up the new settings on its next tick or reset.
        Bundle args = intent.getExtras();
        if (args != null) {
            String mode = args.getString("mode");
            switch (mode) {
                case "update":
                    mandown = new Mandown(getApplicationContext());
                    updTimer(args.getInt("mins", 0));
                    break;
                case "start":
                    // Missing keys default to 0. The seconds-only factory therefore leaves hours
                    // and minutes at 0, and the hour/minute factory leaves seconds at 0.
                    mandownFlag = args.getBoolean(MAN_DOWN_PARAM, false);
                    hourParam = args.getInt(HOUR_PARAM, 0);
                    minuteParam = args.getInt(MINUTE_PARAM, 0);
                    secondsParam = args.getInt(SECONDS_PARAM, 0);
                    // The meeting countdown and the Session flags come first, then the sensors,
                    // then the inactivity countdown that depends on mandownFlag.
                    createTimer();
                    startAccelerometerTracking();
                    initMandown();
                    break;
                case "updateMandown":
                    mandown = new Mandown(getApplicationContext());
                    break;
                default:
                    break;
            }
        }

        // If the system kills the service, it does not restart it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Converts the start parameters to seconds (1 h 30 min 0 s gives 5400) and replaces any
     * running countdown with a new one.
     */
    private void createTimer() {
        int seconds = (hourParam * 60 * 60) + (minuteParam * 60) + secondsParam;//in seconds;
        if (this.meetingTimerTask != null && this.meetingTimerTask.isRunning()) {
            this.meetingTimerTask.stopTimer();
            this.meetingTimerTask = null;
        }
        // Set before the first tick, which runs at once on the timer's thread and stops when no
        // meeting runs.
        Session.isMeetingRunning = true;
        this.meetingTimerTask = new MeetingTimerTask(seconds);
        this.meetingTimerTask.startTimer();
        // Records in Session whether this meeting includes man-down.
        Session.isMeetingWithMandown = mandownFlag;

        // When Session.isJourneyMeetingRunning_Journey is set, the meeting is also flagged in
        // Session.isJourneyMeetingRunning_Meeting.
        if (Session.isJourneyMeetingRunning_Journey) {
            Session.isJourneyMeetingRunning_Meeting = true;
        }
    }

    /**
     * Splits the total into hours, minutes and seconds for the text, then also sends the
     * recombined total. For 3725: hours 1, remainder 125, minutes 2, seconds 5, text 01:02:05, and
     * total 5 + 3600 + 120 = 3725.
     */
    private void sendSeconds(int seconds) {
        int hours = seconds / 3600;
        seconds = seconds % 3600;
        int mins = seconds / 60;
        seconds = seconds % 60;

        String t = String.format(Locale.ENGLISH, timerString, hours, mins, seconds);
        Intent i = new Intent("com.mm.neopanicguard.neopg.MEETING_INTENT");
        i.putExtra("time", t);
        // By this point seconds holds only the remainder, so the total is rebuilt from all three
        // parts.
        i.putExtra("seconds", seconds + (hours * 3600) + (mins * 60));
        sendBroadcast(i);
    }

    /**
     * Unregisters the receiver and both sensor listeners, clears the meeting flag and stops both
     * countdowns. sensorManager is set whenever a listener exists, because
     * startAccelerometerTracking creates it first.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isMandownShakeEventRegistred) {
            unregisterReceiver(mandownShakeReceiver);
        }
        if (impactListener != null) {
            sensorManager.unregisterListener(impactListener);
            impactListener = null;
        }
        if (mandownSensorListener != null) {
            sensorManager.unregisterListener(mandownSensorListener);
            mandownSensorListener = null;
        }
        // Cleared before the tasks are stopped, so a tick already in progress sees it and cancels
        // itself.
        Session.isMeetingRunning = false;
        if (meetingTimerTask != null && meetingTimerTask.isRunning()) {
            meetingTimerTask.stopTimer();
            meetingTimerTask = null;
        }
        if (mandownTimerTask != null && mandownTimerTask.isRunning()) {
            mandownTimerTask.stopTimer();
            mandownTimerTask = null;
        }
    }

    /**
     * Synchronized together with the one-shot flag because both Timer threads, the sensor callback
     * and the receiver can all call it. The first caller posts the notification, broadcasts
     * MEETING_TIMER_INTENT with the cause and stops the service; later calls do nothing.
     */
    protected synchronized void startAlarm(boolean isMandown) {
        if (!alarmAlreadyStarted) {
            alarmAlreadyStarted = true;

            // With the "deterrent" profile, the notification intent is built without the
            // "from_notification" extra.
            boolean isFakeCall = Session.PROFILE_CURRENT.equals("deterrent");
            triggerAlarmNotification(getString(R.string.app_name), getString(R.string.meeting_time_expired), isFakeCall);
            Intent intent = new Intent(MeetingTimerService.MEETING_TIMER_INTENT);
            intent.putExtra("mandown", isMandown);
            sendBroadcast(intent);
            stopSelf();
        }
    }

    /**
     * Builds a "start" intent for a duration given in seconds.
     */
    public static Intent newTimerService(Context context, int seconds, boolean mandown) {
        Intent intent = new Intent(context, MeetingTimerService_.class);
        intent.putExtra("mode", "start");
        intent.putExtra(SECONDS_PARAM, seconds);
        intent.putExtra(MAN_DOWN_PARAM, mandown);
        return intent;
    }

    /**
     * Builds a "start" intent for a duration given in hours and minutes.
     */
    public static Intent newTimerService(Context context, int hour, int minutes, boolean mandown) {
        Intent intent = new Intent(context, MeetingTimerService_.class);
        intent.putExtra("mode", "start");
        intent.putExtra(HOUR_PARAM, hour);
        intent.putExtra(MINUTE_PARAM, minutes);
        intent.putExtra(MAN_DOWN_PARAM, mandown);
        return intent;
    }

    /**
     * Needs only a Context, so it works without a running service.
     */
    public static void removeNotification(Context context) {
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(NOTIFICATION_ID);
    }

    /**
     * Posts a notification that opens ActionActivity through a task stack. It shares
     * NOTIFICATION_ID, so it replaces the alarm notification and the alarm notification replaces
     * it.
     */
    private void triggerNotification(String title, String aMsg) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "com.dalbedor.channel")
                        .setSmallIcon(R.drawable.ic_action_notification)
                        .setContentTitle(title)
                        .setContentText(aMsg);

        // The sound comes from the app's raw resource through an android.resource URI. The
        // vibration pattern waits 300 ms, vibrates 500 ms and pauses 300 ms.
        Uri alarmSound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.short_alarm_sound);
        mBuilder.setSound(alarmSound);
        mBuilder.setVibrate(new long[]{300, 500, 300});

        Intent ai = ActionActivity.newIntent(this.getApplicationContext(), false, false, false, true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(ai);

        // Request code 0 with FLAG_UPDATE_CURRENT means a matching pending intent from an earlier
        // notification is updated with these extras instead of a new one being created.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                );
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Posts the alarm notification with the full message in expanded form. Tapping it opens the
     * class of the last active activity, or the splash screen when none is recorded, and dismisses
     * the notification.
     */
    private void triggerAlarmNotification(String title, String aMsg, boolean aIsAlert) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "com.dalbedor.channel")
                        .setSmallIcon(R.drawable.ic_action_notification)
                        .setContentTitle(title)
                        .setContentText(aMsg)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(aMsg));

        Uri alarmSound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.short_alarm_sound);
        mBuilder.setSound(alarmSound);
        mBuilder.setVibrate(new long[]{300, 500, 300});

        // Only the class of lastActiveActivity is used, together with Session.context, to build
        // the intent.
        Intent resultIntent = new Intent(Session.context, BaseActivity.lastActiveActivity != null ? BaseActivity.lastActiveActivity.getClass() : SplashActivity.class);

        // aIsAlert is true for the "deterrent" profile, so only other profiles mark the intent as
        // coming from a notification.
        if (!aIsAlert) {
            resultIntent.putExtra("from_notification", true);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                );
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Meeting countdown. Each tick on its Timer thread lowers seconds by one and either broadcasts
     * the remainder or, at zero, vibrates, beeps and raises the alarm.
     */
    private class MeetingTimerTask extends TimerTask {
        private int seconds;
        private Timer mTimer;
        private volatile boolean mIsRunning;
        private boolean isAbove2MinutesTask = false;
        private boolean isMinuteTask = false;

        private MeetingTimerTask(int seconds) {
            if (seconds >= 120) {
                isAbove2MinutesTask = true;
            }
            if (seconds == 60) {
                isMinuteTask = true;
            }
            this.mTimer = new Timer();
            this.seconds = seconds;
            // Passes the expected end time (now plus the duration) to NotificationsManager for the
            // meeting notifications. The long cast keeps seconds * 1000 from overflowing int.
            Date date = new Date(new Date().getTime() + ((long) seconds) * 1000);
            NotificationsManager.INSTANCE.createMeetingNotifications(date);
        }

        public void startTimer() {
            // The first tick runs at once, so a 60-second countdown broadcasts 59 first and
            // reaches zero on its 60th tick, about 59 seconds after the start.
            mTimer.scheduleAtFixedRate(this, 0, 1000);
            mIsRunning = true;
        }

        /**
         * Cancelling the task stops its future runs; the flag is cleared first so that isRunning
         * reports false right away.
         */
        public void stopTimer() {
            this.mIsRunning = false;
            this.cancel();
        }

        /**
         * Synchronized with run so an extension and a decrement cannot interleave; the end time is
         * sent again to NotificationsManager, based on the new remainder.
         */
        public synchronized void addTime(int seconds) {
            this.seconds += seconds;
            Date date = new Date(new Date().getTime() + ((long) this.seconds) * 1000);
            NotificationsManager.INSTANCE.createMeetingNotifications(date);
        }

        public boolean isRunning() {
            return mIsRunning;
        }

        @Override
        public synchronized void run() {
            seconds--;
            // A tick that runs after onDestroy cleared the meeting flag cancels the task, but the
            // current tick still finishes.
            if (!Session.isMeetingRunning) {
                cancel();
            }
            Log.d("MD", "MeetingTimerTask - onSensorChanged - LISTEN");
            Context context = getApplicationContext();
            // startAlarm stops the service, and onDestroy then stops this task too; calling
            // stopTimer here also covers the case where the alarm had already been started.
            if (seconds == 0) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(2000);
                Utils.playBeep(context);
                startAlarm(false);
                stopTimer();
            } else {
                sendSeconds(seconds);
            }
        }
    }

    /**
     * Inactivity countdown. It counts only while man-down is active, resetTimer restarts it on
     * movement, and at zero it raises the man-down alarm.
     */
    private class MandownTimerTask extends TimerTask {
        private int seconds;
        private Timer mTimer;
        private volatile boolean mIsRunning;

        private MandownTimerTask(int seconds) {
            this.seconds = seconds;
            this.mTimer = new Timer();
        }

        public void startTimer() {
            mTimer.scheduleAtFixedRate(this, 0, 1000);
            mIsRunning = true;
        }

        public void stopTimer() {
            this.mIsRunning = false;
            this.cancel();
        }

        public synchronized void resetTimer(int seconds) {
            this.seconds = seconds;
        }

        public boolean isRunning() {
            return mIsRunning;
        }

        @Override
        public synchronized void run() {
            // With non-movement detection disabled, ticks return early and the count pauses
            // instead of running down.
            if (!mandown.nonmovementEnabled) {
                return;
            }

            // Counts only when Mandown.hasMandownInMeeting() or the stored man-down setting is
            // true.
            if (Mandown.hasMandownInMeeting() || Storage.getInstance(MeetingTimerService.this).getMandownEnabled()) {
                Log.d("MD", "MandownTimerTask - run");
                seconds--;
                if (!Session.isMeetingRunning) {
                    cancel();
                }
                // Stops its own task before raising the alarm, so the cancelled task is not run
                // again while the service shuts down.
                if (seconds == 0) {
                    stopTimer();
                    startAlarm(true);
                }
            }
        }
    }
}
