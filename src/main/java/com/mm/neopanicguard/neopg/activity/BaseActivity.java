/*
 * Connects sensor input and dialogs to the alarm state kept in Session's static fields. The
 * accelerometer listener's shake broadcasts show a progress wheel that timer threads fill and roll
 * back. A full wheel (wired by addAppStateListener) or an impact broadcast calls stateChanged,
 * which moves Session.appState from TRACK to ALARM, reports the event and opens an alert screen.
 * updateGlobalAppSettings runs on each resume unless switched off, and copies profile values into
 * Session, where the shake timer reads them. Each start method checks a flag or a null field so
 * repeated calls register only once, and onDestroy undoes the shake and man-down registrations.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.delorme.inreachapp.service.InReachManagerPG;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.RemoteConfig;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.ThreadExceptionHandler;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.MeetingTimerFragment;
import com.mm.neopanicguard.neopg.fragment.dialogs.NewAreYouSafeNowDialog;
import com.mm.neopanicguard.neopg.fragment.dialogs.NewPinCodeFragment;
import com.mm.neopanicguard.neopg.fragment.dialogs.ShowErrorFragment;
import com.mm.neopanicguard.neopg.objects.login.SettingsResponse;
import com.mm.neopanicguard.neopg.receiver.BackgroundSensorEventListener;
import com.mm.neopanicguard.neopg.receiver.ImpactSensorEvent;
import com.mm.neopanicguard.neopg.service.LocationService_;
import com.mm.neopanicguard.neopg.service.MeetingTimerService;
import com.mm.neopanicguard.neopg.util.CheckGPSUtils;
import com.mm.neopanicguard.neopg.util.L;
import com.mm.neopanicguard.neopg.util.PermissionUtils;
import com.mm.neopanicguard.neopg.util.RootUrlUtils;
import com.mm.neopanicguard.neopg.util.Utils;
import com.mm.neopanicguard.neopg.view.ProgressWheelWithAlarm;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base of the app's screens: the current alert profile, shake-to-alert (the progress wheel), the
 * are-you-safe and PIN dialogs, raising the alarm, man-down, the meeting time-over broadcast,
 * the location service and common dialogs. The `_` subclasses set mGpsUtils, mRemoteConfig and
 * apiAction and bind the views before onCreate runs.
 */
public class BaseActivity extends AppCompatActivity implements
        NewAreYouSafeNowDialog.OnUserAnswerListener,
        NewPinCodeFragment.OnPinEnterListener {

    /**
     * Set in onCreate and again in onResume, so it points at the most recently resumed screen;
     * being static, it can outlive that activity.
     */
    public static AppCompatActivity lastActiveActivity;

    /** True while no screen of the app is visible. */
    public static boolean isOnBackground = false;

    protected CheckGPSUtils mGpsUtils;
    protected RemoteConfig mRemoteConfig;
    /**
     * onCreate applies the root URL only when this is already set, so a subclass that leaves it
     * null gets no URL change.
     */
    protected ServerApiAction apiAction;

    protected RelativeLayout progressLayout;
    protected ProgressWheelWithAlarm shakeProgressWheel;
    protected TextView profileNameTextView;

    protected boolean mAlreadyCalledOnResume = false;
    protected boolean mCalledAllPermissions = false;

    /**
     * Cleared through setShouldUpdateGlobalSettings to stop onResume from reloading the profile
     * into Session.
     */
    private boolean shouldUpdateGlobalSettings = true;
    private ProgressDialog progressDialog;

    // shake to alert
    private BackgroundSensorEventListener sensorListener;
    /**
     * Records whether shakeEventReceiver is registered, so it is registered at most once and
     * unregistered only when it actually was registered.
     */
    private boolean isShakeEventReceiver = false;
    /**
     * Volatile because the receiver writes it on the main thread while the Timer threads read and
     * clear it.
     */
    private volatile boolean isShake = false;
    /**
     * Time of the latest shake broadcast; the fill timer ends the burst once more than 400 ms pass
     * without a newer one.
     */
    private volatile long lastTimeStamp = 0;
    /**
     * Extra amount passed to decrementProgress during rollback; it grows while the rollback runs
     * and resets to 0 when it ends.
     */
    private int acceleration = 0;
    /**
     * Countdown of rollback ticks before acceleration grows by one; it resets to 10.
     */
    private int stepsToIncrease = 10;

    // man-down
    private ImpactSensorEvent impactListener;

    private final BroadcastReceiver shakeEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast refreshes the timestamp, including those arriving mid-burst, which
            // is what keeps a burst alive.
            lastTimeStamp = Calendar.getInstance().getTimeInMillis();
            // The first broadcast of a burst shows the wheel and starts filling it; later ones only
            // keep the burst alive.
            if (!isShake && progressLayout != null && shakeProgressWheel != null) {
                if (profileNameTextView != null) {
                    profileNameTextView.setText(Session.PROFILE_CURRENT);
                    profileNameTextView.setVisibility(View.INVISIBLE);
                }
                // With the profile's alarm option off, the layout stays hidden, but isShake is
                // still set and the fill timer still starts.
                progressLayout.setVisibility(Session.PROFILE_ALARM ? View.VISIBLE : View.GONE);
                isShake = true;
                startShakeTimer();
            }
        }
    };

    private final BroadcastReceiver impactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a broadcast whose "impact" extra is true raises the alarm; mandown=true makes
            // stateChanged report a Mandown trigger.
            if (intent.getBooleanExtra("impact", false)) {
                stateChanged(true, Storage.TriggerType.Mandown);
            }
        }
    };

    /**
     * Created on the first registerTimeOverReceiver call; null means it is not registered.
     */
    private BroadcastReceiver timeOverReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastActiveActivity = this;
        if (apiAction != null) {
            // The root URL from RootUrlUtils is applied each time a screen is created.
            apiAction.setRootUrl(new RootUrlUtils(this).getRootUrl());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        isOnBackground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Another screen of the app may already be visible when this one stops, so the flag comes
        // from the Application's visibility instead of being set to true.
        isOnBackground = !((com.mm.neopanicguard.neopg.Application) getApplication()).isVisible();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lastActiveActivity = this;
        // Runs on every resume, so profile changes made on another screen reach Session when this
        // one returns.
        if (shouldUpdateGlobalSettings) {
            updateGlobalAppSettings();
        }
    }

    @Override
    protected void onDestroy() {
        // Both stop methods return early when nothing was registered, so this also works for
        // screens that never started tracking.
        stopAccelerometerTracking();
        stopMandownService();
        super.onDestroy();
    }

    public void setShouldUpdateGlobalSettings(boolean shouldUpdate) {
        shouldUpdateGlobalSettings = shouldUpdate;
    }

    public RemoteConfig getRemoteConfig() {
        return mRemoteConfig;
    }

    /**
     * Loads the current alert profile (deterrent, personal or stealth) into Session: the values the
     * user saved for it, else the server settings, else the profile's default resources.
     */
    public void updateGlobalAppSettings() {
        // PROFILE_CURRENT is updated before the settings check, so it changes even when no server
        // settings are loaded.
        String profile = Storage.getInstance(this).getProfile();
        Session.PROFILE_CURRENT = profile;
        SettingsResponse.SettingsData data = Session.getInstance().getSettingsData();
        // Without server settings, every other Session profile field keeps its previous value.
        if (data == null) {
            return;
        }
        // Each profile has its own preferences file, e.g. "deterrent_profile".
        SharedPreferences prefs = getSharedPreferences(profile + "_profile", MODE_PRIVATE);
        // Falls back to the server's alarmSecondShake; a null there counts as false.
        Session.PROFILE_ALARM = prefs.getBoolean("alarm", data.alarmSecondShake != null && data.alarmSecondShake);
        // Shaking activates if either stored flag is true; each flag falls back to the profile's
        // resource default.
        Session.PROFILE_SHAKE_TO_ACTIVATE = prefs.getBoolean("both_activate", defaultBoolean(profile, "both_activate"))
                || prefs.getBoolean("shake_active", defaultBoolean(profile, "shake_active"));
        Session.PROFILE_PULSE = prefs.getBoolean("pulse", data.pulse_enabled);
        Session.PROFILE_HEARTBEAT = prefs.getBoolean("heartbeat", defaultBoolean(profile, "heartbeat"));
        Session.PROFILE_VIDEORECORDING = prefs.getBoolean("video", defaultBoolean(profile, "video"));
        Session.USE_FRONT_CAMERA = prefs.getBoolean("use_front_camera", defaultBoolean(profile, "use_front_camera"));
        Session.SOFT_ALERT = prefs.getBoolean("soft_alert", false);
        Session.PROFILE_ALERT_SCREEN_NAME = prefs.getString("fake_desktop", "");
        // Fallback chain: the stored string, then the server value, then the current Session
        // value. E.g. a stored "5" gives 5; no stored value and a null server value leave the
        // field unchanged.
        Session.PROFILE_SHAKE_STRENGTH = parse(prefs.getString("shake_strength", null), valueOr(data.shakeStrength, Session.PROFILE_SHAKE_STRENGTH));
        Session.PROFILE_SHAKE_LENGTH = parse(prefs.getString("shake_length", null), valueOr(data.shakeLength, Session.PROFILE_SHAKE_LENGTH));
        Session.PROFILE_TOUCH_AND_HOLD_LENGTH = parse(prefs.getString("press_and_hold_length", null), valueOr(data.pressAndHoldLength, Session.PROFILE_TOUCH_AND_HOLD_LENGTH));
        // Video counts have no server value: the fallback is the profile resource string, parsed
        // the same way, then the current Session value.
        Session.PROFILE_NUMBERS_OF_VIDEO = parse(prefs.getString("video_number", null), parse(defaultString(profile, "video_number"), Session.PROFILE_NUMBERS_OF_VIDEO));
        Session.PROFILE_LENGTH_OF_VIDEO = parse(prefs.getString("video_length", null), parse(defaultString(profile, "video_length"), Session.PROFILE_LENGTH_OF_VIDEO));
    }

    private static int valueOr(Integer value, int fallback) {
        return value == null ? fallback : value;
    }

    /**
     * Null, blank or non-numeric text gives the fallback; surrounding spaces are trimmed, so " 12
     * " gives 12.
     */
    private static int parse(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A profile default resource, e.g. "s_shake_active" for stealth; null when there is none. */
    private String defaultString(String profile, String key) {
        // The first letter of the profile prefixes the key, e.g. "personal" and "video_length"
        // give "p_video_length"; getIdentifier returns 0 when no such resource exists.
        int id = getResources().getIdentifier(profile.substring(0, 1) + "_" + key, "string", getPackageName());
        try {
            return id == 0 ? null : getString(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private boolean defaultBoolean(String profile, String key) {
        // The heartbeat default ignores profile resources: it is on unless the server settings
        // hold vibrationInAlert set to false.
        if ("heartbeat".equals(key)) {
            SettingsResponse.SettingsData data = Session.getInstance().getSettingsData();
            return data == null || data.vibrationInAlert == null || data.vibrationInAlert;
        }
        // Other keys are on only when the resource text is exactly "on"; a missing resource gives
        // false.
        return "on".equals(defaultString(profile, key));
    }

    /** Colours the action bar with the account's top bar colour. */
    public void tuneSupportActionBar() {
        if (getSupportActionBar() != null && mRemoteConfig != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(mRemoteConfig.getTopBarColor()));
        }
    }

    /** A full shake wheel raises the alarm. */
    public void addAppStateListener() {
        if (shakeProgressWheel != null) {
            // A full wheel raises the alarm with mandown false and a Shake trigger.
            shakeProgressWheel.setOnAppStateListener(() -> stateChanged(false, Storage.TriggerType.Shake));
        }
    }

    protected void showErrorDialog(String message) {
        showErrorDialog(null, message);
    }

    protected void showErrorDialog(String header, String message) {
        // A finishing activity gets no dialog; showing one on a closing window can fail.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(header)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public void showProgressDialog() {
        if (isFinishing()) {
            return;
        }
        // One dialog is built on first use and reused; it cannot be cancelled with back, so the
        // caller must hide it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void callPermissions() {
        PermissionUtils.callPermissions(this);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getActiveNetworkInfo() != null;
    }

    public void setAutologin(boolean autologin) {
        Storage.getInstance(this).enableAutologin(autologin);
    }

    /**
     * After a crash the flag that holds back location sending is cleared once a logged-in screen
     * runs again; without a stored login the session is gone, so the app starts over.
     */
    public void onCrash() {
        // The crash flag is cleared first, whether or not a login remains.
        getSharedPreferences(ThreadExceptionHandler.CRASH_OCCURED_PREFS_NAME, MODE_PRIVATE).edit()
                .putBoolean(ThreadExceptionHandler.CRASH_OCCURED, false).apply();
        // The new-task and clear-task flags drop every existing screen, so back cannot return to a
        // screen without a session.
        if (Session.getInstance().getLoginResponse() == null) {
            Intent intent = new Intent(this, SplashActivity_.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    public void showPermissionDeniedDialog(int messageRes) {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(messageRes)
                .setPositiveButton(R.string.settings, (dialog, which) -> startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null))))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ---- location service

    public void startLocationService() {
        Utils.startForegroundService(this, new Intent(this, LocationService_.class));
    }

    public void startLocationServiceWithStopJourney(boolean journeyStop) {
        Intent intent = new Intent(this, LocationService_.class);
        // The flag travels to the service as the "journeyStop" extra.
        intent.putExtra("journeyStop", journeyStop);
        Utils.startForegroundService(this, intent);
    }

    public void stopLocationService() {
        stopService(new Intent(this, LocationService_.class));
    }

    // ---- meeting time over

    public void registerTimeOverReceiver() {
        // A second call while registered does nothing, so the receiver is never registered twice.
        if (timeOverReceiver != null) {
            return;
        }
        timeOverReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only activities that implement the meeting listener act on the broadcast; others
                // receive and ignore it.
                if (BaseActivity.this instanceof MeetingTimerFragment.OnMeetingTimerInteractionListener) {
                    ((MeetingTimerFragment.OnMeetingTimerInteractionListener) BaseActivity.this)
                            .onMeetingTimeOver(intent.getBooleanExtra("mandown", false));
                }
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        registerReceiver(timeOverReceiver, new IntentFilter(MeetingTimerService.MEETING_TIMER_INTENT), Context.RECEIVER_NOT_EXPORTED);
    }

    public void unregisterTimerOverReceiver() {
        if (timeOverReceiver != null) {
            // Nulled so a later registerTimeOverReceiver call registers a new receiver.
            unregisterReceiver(timeOverReceiver);
            timeOverReceiver = null;
        }
    }

    // ---- man-down: an impact raises the alarm

    public void startMandownService() {
        // A non-null listener doubles as the registered flag for both the sensor and the receiver.
        if (impactListener != null) {
            return;
        }
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        impactListener = new ImpactSensorEvent(getApplicationContext());
        // Without an accelerometer the listener is not registered, but impactReceiver still is,
        // which keeps stopMandownService's unregister matched.
        if (accelerometer != null) {
            sensorManager.registerListener(impactListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
        registerReceiver(impactReceiver, new IntentFilter(ImpactSensorEvent.ACTION_MOVEMENT_EVENT), Context.RECEIVER_NOT_EXPORTED);
    }

    public void stopMandownService() {
        if (impactListener == null) {
            return;
        }
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(impactListener);
        impactListener = null;
        unregisterReceiver(impactReceiver);
    }

    // ---- shake to alert

    public void startAccelerometerTracking(boolean tracking) {
        if (sensorListener == null) {
            sensorListener = new BackgroundSensorEventListener(getApplicationContext());
        }
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
        // The receiver is guarded by the flag, while the sensor listener is registered again on
        // every call.
        if (!isShakeEventReceiver) {
            registerReceiver(shakeEventReceiver, new IntentFilter("com.mm.dalbedor.SHAKE_EVENT"), Context.RECEIVER_NOT_EXPORTED);
            isShakeEventReceiver = true;
        }
    }

    public void stopAccelerometerTracking() {
        if (isShakeEventReceiver) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; it is logged instead of crashing.
                unregisterReceiver(shakeEventReceiver);
            } catch (IllegalArgumentException e) {
                L.e(e.getMessage());
            }
            ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(sensorListener);
            isShakeEventReceiver = false;
        }
    }

    /** Fills the wheel: 360 ticks take PROFILE_SHAKE_LENGTH seconds; 400 ms without a shake ends the burst. */
    private void startShakeTimer() {
        // E.g. a shake length of 3 s gives 3000 / 360 = 8 ms per tick after integer division;
        // Math.max keeps the period at least 1 ms, since Timer rejects a period of zero.
        long step = Math.max(1, Session.PROFILE_SHAKE_LENGTH * 1000L / 360);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread and moves the wheel one tick before checking whether
                // the burst has ended.
                shakeProgressWheel.incrementProgress();
                if (Calendar.getInstance().getTimeInMillis() - lastTimeStamp > 400) {
                    isShake = false;
                }
                if (!isShake) {
                    // Once the burst ends, this timer stops and rollback begins; a later broadcast
                    // sees isShake false and starts a new fill timer.
                    timer.cancel();
                    revertProgress();
                }
            }
        }, step, step);
    }

    /** Rolls the wheel back, faster every 10 steps, and hides it once empty. */
    protected void revertProgress() {
        // Rollback starts 400 ms after the burst ends and then ticks every 10 ms.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A missing wheel or a true result from decrementProgress ends the rollback, hides
                // the layout and resets the counters.
                if (shakeProgressWheel == null || shakeProgressWheel.decrementProgress(acceleration)) {
                    hideProgrestBar();
                    timer.cancel();
                    acceleration = 0;
                    stepsToIncrease = 10;
                }
                // A new shake during rollback stops it, leaving the new fill timer to continue
                // from the current progress.
                if (isShake) {
                    acceleration = 0;
                    stepsToIncrease = 10;
                    timer.cancel();
                }
                // Starting from 10, the counter reaches 0 after 10 ticks and the 11th raises
                // acceleration by one, so the step grows roughly every 110 ms.
                if (stepsToIncrease > 0) {
                    stepsToIncrease--;
                } else {
                    acceleration++;
                    stepsToIncrease = 10;
                }
            }
        }, 400, 10);
    }

    protected void hideProgrestBar() {
        // Called from Timer threads, so the visibility change is posted to the UI thread.
        runOnUiThread(() -> {
            if (progressLayout != null) {
                progressLayout.setVisibility(View.GONE);
            }
        });
    }

    public void stopPulse() {
        // Acts only while Utils holds a running location service; otherwise nothing is sent.
        if (Utils.locationService != null) {
            Utils.locationService.updateHeartbeat(true);
        }
    }

    // ---- raising the alarm

    /**
     * TRACK becomes ALARM: the alarm event goes to the server and the current profile's alert
     * screen opens. A repeat call while already in ALARM only repeats the inReach SOS.
     */
    public void stateChanged(Boolean mandown, Storage.TriggerType triggerType) {
        // A null mandown counts as false.
        boolean isMandown = mandown != null && mandown;
        Session.MANDOWN_FLAG = isMandown;
        // Clearing isShake ends any running fill timer on its next tick.
        isShake = false;
        stopPulse();
        // Shake tracking stops as soon as an alarm is raised, so further shakes cannot fill the
        // wheel again.
        stopAccelerometerTracking();
        if (Session.getInstance().getInReachEnabled()) {
            InReachManagerPG.INSTANCE.sendSos();
        }
        // Any state other than TRACK, not only ALARM, skips the transition; only the steps above
        // run.
        if (Session.appState == Storage.AppState.TRACK) {
            Session.appState = Storage.AppState.ALARM;
            // A man-down alarm is always reported as Mandown, whatever trigger the caller passed.
            Storage.TriggerType trigger = isMandown ? Storage.TriggerType.Mandown : triggerType;
            Utils.sendEvent(apiAction, Storage.AppState.ALARM, trigger.value);
            // The event is sent above, so the alert screen gets no trigger type to send again.
            if ("deterrent".equals(Session.PROFILE_CURRENT)) {
                Utils.startDeterrent(this, null, isMandown);
            } else if ("personal".equals(Session.PROFILE_CURRENT) || "stealth".equals(Session.PROFILE_CURRENT)) {
                Utils.startPersonalStealth(this, null, isMandown);
            }
        }
    }

    // ---- are you safe, PIN

    public void showNewAreYouSafeDialog(int mode) {
        // Logging out (mode 3) is refused while a meeting runs.
        if (mode == 3 && Session.isMeetingRunning) {
            // The error dialog replaces the question, so no PIN is asked for.
            ShowErrorFragment.newInstance(getString(R.string.logout_meeting)).show(getSupportFragmentManager(), "");
            return;
        }
        NewAreYouSafeNowDialog dialog = NewAreYouSafeNowDialog.newInstance(mode);
        dialog.setOnUserAnswerListener(this);
        dialog.show(getSupportFragmentManager(), "NewAreYouSafeNowDialog");
    }

    public void showNewPinCodeFragment(int mode) {
        showNewPinCodeFragment(mode, this);
    }

    public void showNewPinCodeFragment(int mode, NewPinCodeFragment.OnPinEnterListener listener) {
        String pin = Storage.getInstance(getApplicationContext()).getPin();
        // The stored PIN is passed to the fragment; the second argument is true only for mode 4.
        NewPinCodeFragment fragment = NewPinCodeFragment.newInstance(mode, mode == 4, pin);
        fragment.setOnPinEnterListener(listener);
        // Added over the whole content view and put on the back stack under its tag, so back
        // removes it.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.pin_animation, R.anim.abc_fade_out)
                .add(android.R.id.content, fragment, "PIN_FRAGMENT_TAG")
                .addToBackStack("PIN_FRAGMENT_TAG")
                .commit();
    }

    /** "I am safe" asks for the PIN; the screens act on the PIN's answer. */
    @Override
    public void onUserAnswer(boolean safe, int mode) {
        // A "not safe" answer does nothing here.
        if (safe) {
            showNewPinCodeFragment(mode);
        }
    }

    /**
     * Does nothing here, so the PIN has an effect only on screens that override this.
     */
    @Override
    public void onPinListener(boolean isDuress, boolean isTestAlert, int mode) {
    }
}
