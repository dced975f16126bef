/*
 * Keeps fused location updates running in a foreground service. Each fix is stored in the shared
 * Session and broadcast inside the app. Sending it to the server, recording the journey route and
 * checking zones are throttled to once per 5 s. onStartCommand picks the request settings from the
 * stored tracking level, or forces high accuracy for a journey alarm, and re-registers updates;
 * onConnected registers them once the GoogleApiClient connects. Each fix can also drive
 * journey-distance broadcasts, the start-journey prompt, danger-zone enter/exit notifications and
 * footprint-zone dialogs. A Timer replays the last fix every 20 s, and onDestroy clears timers,
 * session state and notifications.
 */
package com.mm.neopanicguard.neopg.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.lokalise.sdk.LokaliseResources;
import com.mm.neopanicguard.neopg.Application;
import com.mm.neopanicguard.neopg.Const;
import com.mm.neopanicguard.neopg.DeviceStateManager;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.RemoteConfig_;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.activity.ActionActivity;
import com.mm.neopanicguard.neopg.activity.ActionActivity_;
import com.mm.neopanicguard.neopg.activity.BaseActivity;
import com.mm.neopanicguard.neopg.api.GetAddressFromGoogle;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.PromptJourneyHelper;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_;
import com.mm.neopanicguard.neopg.objects.DangerZoneObject;
import com.mm.neopanicguard.neopg.objects.DangerZonesResponseJson;
import com.mm.neopanicguard.neopg.registrationv2.AppStateHolder;
import com.mm.neopanicguard.neopg.util.CheckGPSUtils;
import com.mm.neopanicguard.neopg.util.L;
import com.mm.neopanicguard.neopg.util.RootUrlUtils;
import com.mm.neopanicguard.neopg.util.Utils;
import com.mm.neopanicguard.neopg.video.CameraManager;
import com.mm.neopanicguard.neopg.video.CameraManager_;
import com.dalbedor.reportingtool.Common;
import com.twilio.chat.demo.ForegroundNotification;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves as the GoogleApiClient's connection callback, its failure listener and the
 * fused-location listener, so every registration passes this.
 */
public class LocationService extends BaseForegroundService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Boolean extra read in onStartCommand; when true the service switches to HIGH tracking
     * without saving that level, and goes foreground.
     */
    public static final String UPDATE_LOCATION_JOURNEY_ALARM = "UPDATE_LOCATION_JOURNEY_ALARM";
    /**
     * Boolean extra read in onStartCommand; when true the stored tracking level is reloaded and
     * location updates are re-registered with it.
     */
    public static final String UPDATE_LOCATION_REQUEST = "UPDATE_LOCATION_REQUEST";
    private static final String TAG = LocationService.class.getSimpleName();
    public static final int NOTIFICATION_ID = 546096;
    public static final int PROMPT_JOURNEY_NOTIFICATION_ID = 546099;
    private static final int GPS_NOTIFICATION_ID = 12;

    /**
     * Broadcast action sent, limited to this package, for every non-null fix, carrying "lat" and
     * "lng" doubles.
     */
    public static final String INTENT_GET_INFO_FROM_SERVICE = "com.mm.neopanicguard.neopg.service.LOCATION_UPDATE";

    public static final String START_VIDEO_RECORDING = "START_VIDEO_RECORDING";
    public static final String USE_SERVICE = "use_service";
    public static final String ARRIVED_INTENT = "com.mm.neopanicguard.neopg.service.ARRIVED_INTENT";

    /**
     * Heartbeat timer and its task are created together and cleared together in updateHeartbeat; a
     * non-null timer means the heartbeat is running.
     */
    Timer hearbeat;
    TimerTask timerTask;
    Vibrator vibrator;
    /**
     * Subscribed with this service in onCreate and unsubscribed in onDestroy.
     */
    CheckGPSUtils mGpsUtils;
    /**
     * Fix most recently passed to a zone or footprint check; reused when zone data arrives later
     * from the background request.
     */
    private Location mLocation;

    /**
     * 546113 - 15 gives 546098, an id distinct from the other notification ids declared here.
     */
    public static final int FOOTPRINT_NOTIFICATION_ID = 546113 - 15;

    ServerApiErrorHandler myErrorHandler;

    /**
     * Sends REST errors from both API clients to myErrorHandler; both fields must be set before
     * this is called.
     */
    void setExceptionHandler() {
        apiAction.setRestErrorHandler(myErrorHandler);
        getAddressFromGoogle.setRestErrorHandler(myErrorHandler);
    }

    /**
     * The first footprint entry after the service starts is recorded without a dialog; only later
     * entries show one.
     */
    private boolean initialFootprintEnterHandled = false;

    /**
     * Posts timer ticks and network results onto the main thread, so location and zone logic
     * always run there; onDestroy removes pending posts.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Any exception from the device-state call is swallowed, so a failed send simply waits for the
     * next timer tick.
     */
    public void sendDeviceState()
    {

        try {
            apiAction.deviceState(manager.getDeviceStateMap());
        } catch (Exception e) {

        }
    }

    DeviceStateManager manager = new DeviceStateManager();

    /**
     * Publishes this instance, builds the initial location request and starts the 20 s replay
     * timer.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The alert screens reach the heartbeat and the video recording through this reference.
        Utils.locationService = this;
        // Stored id is mapped to an enum value; ids other than 0 and 2 become NORMAL.
        mCurrentTrackingLevel = TrackingLevel.getTrakingLevelById(Storage.getInstance(this).getTrakingLevel());
        // REQUEST must be built before the client connects, because onConnected registers updates
        // with whatever REQUEST holds.
        checkLocationRequest(mCurrentTrackingLevel);
        RootUrlUtils rootUrlUtils = new RootUrlUtils(this);
        // The server root URL is set before the timer or any fix can trigger an API call.
        apiAction.setRootUrl(rootUrlUtils.getRootUrl());
        mGpsUtils.subscribe(this);
        mSendDeviceStateTimer = new Timer();
        // First run after 10 s, then every 20 s, on the Timer's own thread. It replays the last
        // known fix on the main thread so server sends continue while no new fix arrives.
        mSendDeviceStateTimer.schedule(new DeviceStateTimerTask(), 10000, 20000);
    }

    /**
     * Runs on the Timer thread and only while a login token is present.
     */
    class DeviceStateTimerTask extends TimerTask {
        @Override
        public void run() {
            if (Session.ACCESS_TOKEN != null) {
                sendDeviceState();
                // Copied into a final local so the posted lambda uses this fix even if
                // Session.lastLocation changes first; the replayed fix still passes through
                // onLocationChanged's 5 s gates.
                final Location lastLocation = Session.lastLocation;
                if (lastLocation != null)
                    mMainHandler.post(() -> onLocationChanged(lastLocation));
            }
        }
    }

    Timer mSendDeviceStateTimer;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app's task away restarts the app instead of leaving the service alone.
        super.onTaskRemoved(rootIntent);
        Utils.restartApp(this);
    }

    /**
     * Calls the logout endpoint synchronously with execute(); any failure is only logged.
     */
    void doLogout() {
        try {
            Common.INSTANCE.getRetrofitPGService().doLogout(1).execute();
        } catch (Exception exeptionDuringLogout) {
            Log.d("", "Logout failed", exeptionDuringLogout);
        }
    }

    /**
     * Tears down in a fixed order: unpublish, log out, stop the shake service, stop the GPS watch,
     * timers and pending posts, heartbeat, then session and notifications.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared reference only if it still points here, so a newer instance's
        // registration survives.
        if (Utils.locationService == this) {
            Utils.locationService = null;
        }
        // Server logout is sent only when the session did not end through a regular logout.
        if (!Session.REGULAR_LOGOUT) doLogout();
        Intent shakeServiceIntent = new Intent();
        shakeServiceIntent.setClass(this, ShakeService_.class);
        stopService(shakeServiceIntent);
        mGpsUtils.unsubscribe();
        mSendDeviceStateTimer.cancel();
        mMainHandler.removeCallbacksAndMessages(null);
        // true stops the vibration heartbeat and cancels its timer.
        updateHeartbeat(true);

        // With the token cleared, the footprint check and journey prompt stop running for any fix
        // still delivered.
        Session.ACCESS_TOKEN = null;
        BaseActivity.lastActiveActivity = null;
        RegistrationManager_.getInstance_(this).resetSettingsData();
        ((Application) getApplicationContext()).stopInReachService();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Removes every notification this app posted, including zone, prompt and foreground ones.
        notificationManager.cancelAll();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        // Releases the wake lock taken by the last start command.
        if (wakeLockService != null) {
            wakeLockService.release();
            wakeLockService = null;
        }
    }

    /**
     * Partial wake lock taken on each start command; the previous one is released first.
     */
    private PowerManager.WakeLock wakeLockService;

    /**
     * Three cases: journey alarm (HIGH accuracy, foreground, sticky), request update (stored
     * level, not sticky), or a plain start that just connects the client.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager nothing is set up, and the system is told not to restart the
        // service.
        if (null == mgr) return START_NOT_STICKY;
        // release the lock of a previous start so it is not leaked
        if (wakeLockService != null && wakeLockService.isHeld()) {
            wakeLockService.release();
        }
        wakeLockService = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BeaconWakeLock");
        wakeLockService.acquire();
        Bundle extras = null;
        if (intent != null)
            extras = intent.getExtras();
        if (extras != null) {
            // Any start with extras resets this flag, false unless "journeyStop" is true; false
            // lets the arrival broadcast fire again.
            mIsNotifySend = extras.getBoolean("journeyStop", false);
        }
        // Builds and connects the client on the first start; later starts reuse it.
        setUpGoogleApiClientIfNeeded();

        if (intent != null && intent.getBooleanExtra(UPDATE_LOCATION_JOURNEY_ALARM, false)) {
            // Forces HIGH for this alarm only; the stored tracking level is not changed.
            mCurrentTrackingLevel = TrackingLevel.HIGH;
            checkLocationRequest(mCurrentTrackingLevel);
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                // Removing before requesting replaces the old registration so the new REQUEST
                // interval and priority take effect.
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);
            }

            if (mGoogleApiClient != null) {
                // connect() on a client that is already connected or connecting does nothing, so
                // this only matters after a disconnect or failure.
                mGoogleApiClient.connect();
            } else {
                L.e("Location client == null");
            }

            Notification notification = CheckGPSUtils.addPersistantNotification(false, this);
            startForeground(FOREGROUND_NOTIFICATION_ID, notification);

            return START_STICKY;
        } else if (intent != null && intent.getBooleanExtra(LocationService.UPDATE_LOCATION_REQUEST, false)) {
            // Reloads the stored level, undoing any HIGH forced by an earlier journey alarm.
            mCurrentTrackingLevel = TrackingLevel.getTrakingLevelById(Storage.getInstance(this).getTrakingLevel());
            checkLocationRequest(mCurrentTrackingLevel);
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);
            }

            if (mGoogleApiClient != null) {
                mGoogleApiClient.connect();
            } else {
                L.e("Location client == null");
            }
            return START_NOT_STICKY;
        } else {
            // The client is non-null here because setUpGoogleApiClientIfNeeded ran above.
            mGoogleApiClient.connect();    
        }
        return START_STICKY;
    }

    /**
     * Maps a level to a request whose interval, in seconds, comes from the settings data, or 1 s
     * when no settings are loaded. For example, NORMAL with tracking_level_medium = 30 gives a
     * 30000 ms interval at balanced priority. It only replaces REQUEST; updates already registered
     * keep their old settings until re-requested.
     */
    private void checkLocationRequest(TrackingLevel trackingLevel) {
        switch (trackingLevel) {
            case LOW:
                REQUEST = getRequest(Session.getInstance().getSettingsData() != null ? Session.getInstance().getSettingsData().tracking_level_low : 1, LocationRequest.PRIORITY_LOW_POWER);
                break;
            case NORMAL:
                REQUEST = getRequest(Session.getInstance().getSettingsData() != null ? Session.getInstance().getSettingsData().tracking_level_medium : 1, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                break;
            case HIGH:
                REQUEST = getRequest(Session.getInstance().getSettingsData() != null ? Session.getInstance().getSettingsData().tracking_level_high : 1, LocationRequest.PRIORITY_HIGH_ACCURACY);
                break;
        }
    }

    /**
     * Interval and fastest interval both use the same value; seconds become ms by int arithmetic,
     * so 60 gives 60000.
     */
    private LocationRequest getRequest(int interval, int priority) {
        return LocationRequest.create()
                .setInterval(interval * 1000)  //ms
                .setFastestInterval(interval * 1000) //mls
                .setPriority(priority);
    }

    /**
     * Level last applied to REQUEST; changed by onCreate and both update branches of
     * onStartCommand.
     */
    protected TrackingLevel mCurrentTrackingLevel;

    /**
     * Gives bound clients a direct reference to this service instance.
     */
    public class LocationServiceBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        return new LocationServiceBinder();
    }

    /**
     * True once the arrival broadcast has fired for the current journey, so it fires at most once
     * until onStartCommand resets it.
     */
    private boolean mIsNotifySend = false;

    /**
     * Time in ms of the last zone check; 0 lets the first fix through.
     */
    private long mLastTimeDzCheck = 0;

    /**
     * Time in ms of the last fix that passed the 5 s gate; 0 lets the first fix through.
     */
    private long mLastTimeLocationSent = 0;

    /**
     * "group - name" key of the danger zone the user is in, or null when in none.
     */
    private String mCurrentDangerZoneName = null;

    /**
     * Name of the footprint zone the user is in, or null when in none.
     */
    private String mCurrentFootprintName = null;

    /**
     * Registers updates with the current REQUEST once the client connects; does nothing if the
     * client is missing or not yet connected.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (mGoogleApiClient == null) {
            L.e("GoogleApiClient == null");
            return;
        }

        if (!mGoogleApiClient.isConnected()) {
            L.e("GoogleApiClient not connected");
            return;
        }
        L.d("Request location updates");
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        L.d("Connection suspended " + i);
    }

    /**
     * Failure is only logged; a later onStartCommand calls connect() again.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        L.e("Connection failed " + connectionResult.toString());
    }

    private static final int INT_INTERVAL_MILLIS = 10000;

    /**
     * Static default shared by all instances: 10 s interval, 160 ms fastest, high accuracy.
     * checkLocationRequest replaces it in onCreate.
     */
    protected static LocationRequest REQUEST = LocationRequest.create()
            .setInterval(INT_INTERVAL_MILLIS)  //ms
            .setFastestInterval(160) //mls
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    protected GoogleApiClient mGoogleApiClient;

    /**
     * Every fix updates journey state and Session and is broadcast; server send, route and zone
     * checks run at most once per 5 s.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            L.e("Location == null");
            return;
        }
        L.d(location.toString());

        // Lets the app-state holder process queued work when its running flag is false.
        if (!AppStateHolder.INSTANCE.getRunning()) {
            AppStateHolder.INSTANCE.processQueue();
        }

        // Journey updates begin 5 s after the journey starts; until then the fix goes to the
        // prompt analysis instead.
        if (Session.isJourneyStart && System.currentTimeMillis() - Session.journeyStartTime > 5000) {
            LatLng latLng = Session.destinationPoint.latLng;
            Location endPoint = new Location("");
            endPoint.setLongitude(latLng.longitude);
            endPoint.setLatitude(latLng.latitude);
            Intent intent = new Intent("com.mm.neopanicguard.neopg.JOURNEY_INTENT");
            intent.setPackage(getPackageName());
            intent.putExtra("distance", location.distanceTo(endPoint));
            sendBroadcast(intent);

            // Within 50 m of the destination the arrival broadcast is sent, once per journey
            // because of mIsNotifySend.
            if (location.distanceTo(endPoint) < 50) {
                if (!mIsNotifySend) {
                    mIsNotifySend = true;
                    Intent intent1 = new Intent("journey.reached.destination");
                    sendBroadcast(intent1);
                }
            }
            PromptJourneyHelper.INSTANCE.resetPosition();
        } else {
            // Outside a journey, and only when logged in, the prompt helper decides from the
            // position whether to suggest starting a journey.
            if (Session.ACCESS_TOKEN != null && PromptJourneyHelper.INSTANCE.analyzePosition(location)) {
                showJourneyPromptNotification();
            }
        }
        // Session is updated before the throttle, so in-app readers see every fix even when it is
        // not sent.
        Session.lastLocation = location;
        Session.myCurrentLocation.setLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
        sendBroadcast(new Intent(INTENT_GET_INFO_FROM_SERVICE)
                .setPackage(getPackageName())
                .putExtra("lat", location.getLatitude())
                .putExtra("lng", location.getLongitude()));
        long cuttentTime = Calendar.getInstance().getTimeInMillis();

        // Fixes at 0 s, 3 s and 6 s are sent at 0 s and 6 s only: 3 - 0 < 5 returns early, while 6
        // - 0 passes.
        if (((cuttentTime - mLastTimeLocationSent) < 5000)) return;

        mLastTimeLocationSent = cuttentTime;

        // No login data or a stored crash flag stops handling; the service stops itself only while
        // a token exists. The send time has already been updated.
        if (Session.getInstance().getLoginResponse() == null || onCrash()) {
            if (Session.ACCESS_TOKEN != null)
                stopSelf();
            return;
        }

        sendLocationToServer(location);

        if (Session.isJourneyStart) {
            // Route points are added only for fixes that passed the 5 s gate, so they are at least
            // 5 s apart.
            Session.myRoute.add(new LatLng(location.getLatitude(), location.getLongitude()));
        }
        // Reached only after the send gate, so zone checks run no more often than sends.
        if (((cuttentTime - mLastTimeDzCheck) < 5000)) return;

        mLastTimeDzCheck = cuttentTime;

        checkZones(location);
        checkFootprints(location);
    }

    /**
     * Posts the start-journey prompt under a fixed id, so a new prompt replaces the old one;
     * tapping it sends the PROMPT_JOURNEY_RECEIVER broadcast.
     */
    private void showJourneyPromptNotification() {
        Intent intent = new Intent("PROMPT_JOURNEY_RECEIVER");
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this broadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String contentText = ((LokaliseResources) Session.context.getResources()).getString(R.string.notification_prompt_to_start_journey);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        // Android O and later need a channel, which createNotificationChannel creates and names.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, createNotificationChannel());
        } else {
            builder = new NotificationCompat.Builder(this, "com.dalbedor.channel");
        }
        builder
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_action_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(contentText)
                .setContentIntent(pendingIntent);

        notificationManager.notify(PROMPT_JOURNEY_NOTIFICATION_ID, builder.build());
    }

    /**
     * Creates a high-importance, public-on-lockscreen channel whose id is the app name and returns
     * that id. Creating it again with an existing id does not change its sound.
     */
    private String createNotificationChannel(){
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // When no default notification sound is set, the default ringtone is tried.
        if (soundUri == null) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE); // default Ringtone
            if (soundUri == null) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        String channelName = getString(R.string.app_name);
        NotificationChannel channel = new NotificationChannel(channelName, "name", NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(true);
        channel.enableLights(true);
        channel.setSound(soundUri, audioAttributes);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
        return getString(R.string.app_name);
    }

    /**
     * Reads the "crash_occured" flag from private "crash_pref" preferences, false if absent; true
     * stops fix handling in onLocationChanged.
     */
    boolean onCrash() {
        SharedPreferences syncPref = getSharedPreferences("crash_pref",
                Context.MODE_PRIVATE);

        return syncPref.getBoolean("crash_occured", false);
    }

    /**
     * The first polygon containing the fix decides the result. Entering a zone with a new key
     * notifies "in"; staying in it is silent; being in no zone notifies "out" for the last key and
     * clears it. Moving straight from zone A into zone B gives only an "in" for B.
     */
    private void checkZones(Location location) {
        if (Session.dangerZonesResponseJson == null) {
            L.e("Danger zones response xml == null");
            return;
        }

        if (location == null) {
            L.e("Location == null");
            return;
        }

        // Saved so the background zone request can re-run this check with the same fix.
        mLocation = location;

        // With no zone list yet, the zones are fetched on a background thread, parsed, and this
        // check is run again on the main thread if the reply holds a list.
        if (Session.dangerZonesResponseJson.danger_zones == null) {
            L.e("Danger zones array == null");
            sendDangerZoneRequest();
            return;
        }

        try {

            for (DangerZoneObject dangerZone : Session.dangerZonesResponseJson.danger_zones) {
                if (Utils.isPointInPolygon(new LatLng(location.getLatitude(), location.getLongitude()), dangerZone.formatedCoords)) {
                    String dzname = dangerZone.group.name + " - " + dangerZone.name;
                    // A zone without a name is never notified, but it still ends the search.
                    if ((dangerZone.name != null) && (!dzname.equals(mCurrentDangerZoneName))) {
                        mCurrentDangerZoneName = dzname;
                        triggerNotificationDZ(getString(R.string.danger_zone_in), mCurrentDangerZoneName);
                    }
                    return;
                }
            }

            // Reached only when no zone contains the fix.
            if (mCurrentDangerZoneName != null) {
                triggerNotificationDZ(getString(R.string.danger_zone_out), mCurrentDangerZoneName);
                mCurrentDangerZoneName = null;
            }

        } catch (Exception ex) {
            L.e(ex.getMessage(), ex);
        }
    }

    /**
     * Footprint zones follow the same enter/exit pattern as danger zones but show a dialog and a
     * full-screen notification. The first entry after start is silent, and the exit text depends
     * on a remote feature flag.
     */
    private void checkFootprints(Location location) {

        // With no footprint list yet, one is built from the login data's zones and parsed, then
        // the check runs again. The rerun uses mLocation, the fix stored by an earlier check, not
        // necessarily this argument, and ends because the list is now set.
        if (Session.footprintsResponseJson == null && (Session.getInstance().getSettingsData() != null) && Session.getInstance().getLoginResponse().getLoginData().footprintsZones != null && Session.getInstance().getLoginResponse().getLoginData().footprintsZones.size() > 0) {
            L.e("footprints response xml == null");
            DangerZonesResponseJson zones = new DangerZonesResponseJson();
            zones.danger_zones = Session.getInstance().getLoginResponse().getLoginData().footprintsZones;
            Session.footprintsResponseJson = zones;
            zones.parseCoords();
            checkFootprints(mLocation);
            return;
        }

        // Requires a fix, a login token and the settings flag that requires login footprints.
        if (!(location != null && Session.ACCESS_TOKEN != null && RegistrationManager_.getInstance_(this).getSettingsData().getData().getRequireLoginFootprint())) {
            L.e("Location == null");
            return;
        }

        mLocation = location;

        if (Session.footprintsResponseJson != null && Session.footprintsResponseJson.danger_zones != null) {
            try {

                for (DangerZoneObject footprintZone : Session.footprintsResponseJson.danger_zones) {
                    if (Utils.isPointInPolygon(new LatLng(location.getLatitude(), location.getLongitude()), footprintZone.formatedCoords)) {
                        final String fpName = footprintZone.name;
                        if ((footprintZone.name != null) && (!fpName.equals(mCurrentFootprintName))) {
                            mCurrentFootprintName = fpName;
                            // The first entry is recorded silently; after that, every entry into a
                            // different footprint shows the dialog.
                            if (initialFootprintEnterHandled) {
                                triggerNotificationFootprint(Session.context.getString(R.string.footprint_in));
                            } else {
                                initialFootprintEnterHandled = true;
                            }
                        }
                        return;
                    }
                }

                if (mCurrentFootprintName != null) {
                    // The exit message differs depending on whether the remote config features
                    // contain an "ec" entry.
                    if (RemoteConfig_.getInstance_(this).getFeatures().get("ec") == null) {
                        triggerNotificationFootprint(Session.context.getString(R.string.footprint_out_contacts_disabled));
                    } else {
                        triggerNotificationFootprint(Session.context.getString(R.string.footprint_out_contacts_enabled));
                    }
                    mCurrentFootprintName = null;
                }

            } catch (Exception ex) {
                L.e(ex.getMessage(), ex);
            }
        }

    }

    ServerApiAction apiAction;

    GetAddressFromGoogle getAddressFromGoogle;

    /**
     * Fetches and parses zones on a new thread, then stores them and re-checks on the main thread.
     * Each check that finds no list starts another request, at most one per 5 s gate.
     */
    private void sendDangerZoneRequest() {
        L.d("Receive danger zones");
        new Thread(() -> {
            try {
                final DangerZonesResponseJson zones = apiAction.getDangerZones();
                zones.parseCoords();
                mMainHandler.post(() -> {
                    // Stored even when the reply has no list, so the next check sees a null list
                    // again and requests once more.
                    Session.dangerZonesResponseJson = zones;
                    if (zones.danger_zones != null) {
                        checkZones(mLocation);
                    }
                });
            } catch (Exception ex) {
                L.e("Danger zones request failed", ex);
            }
        }).start();
    }

    /**
     * Same notification with an empty zone name.
     */
    private void triggerNotificationDZ(String message) {
        triggerNotificationDZ(message, "");
    }

    /**
     * The {zonename} placeholder in message is replaced with title. Title is the short text and
     * message the expanded text. The fixed NOTIFICATION_ID means a newer zone notification
     * replaces the previous one, and tapping opens ActionActivity with message "safe".
     */
    private void triggerNotificationDZ(String message, String title) {
        if (null != message) {
            message = message.replace("{zonename}", title);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.dalbedor.channel")
                .setAutoCancel(true).setSmallIcon(R.drawable.ic_action_notification)
                .setContentTitle(getString(R.string.app_name)).setContentText(title)
                .setPriority(Notification.PRIORITY_MAX).setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        notificationBuilder.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.notification_sound));
        notificationBuilder.setVibrate(new long[]{300, 500, 300,});
        Intent action = ActionActivity.newIntent(getApplicationContext(), false, false, false);
        action.putExtra("message", "safe");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(action);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        notificationBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Shows the message as a dialog on the last active activity, then always posts a full-screen
     * notification that opens ActionActivity.
     */
    private void triggerNotificationFootprint(String message) {

        ((Application) this.getApplicationContext()).isVisible();

        try {
            AlertDialog myAlertDialog = new AlertDialog.Builder(BaseActivity.lastActiveActivity)
                    .setMessage(message)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();

            myAlertDialog.show();
        } catch (Exception ex) {
            // A null activity or a failed dialog is only logged; the full-screen notification
            // below is still posted.
            L.e("Footprint dialog not shown", ex);
        }

        Intent action = ActionActivity.newIntent(getApplicationContext(), false, false, false);
        action.putExtra("message", "safe");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(action);
        PendingIntent shakeIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        ForegroundNotification.showFullscreenNotification(Session.unwrappedContext, message, shakeIntent);
    }

    /**
     * Delegates the server send to Utils with this service's API client.
     */
    void sendLocationToServer(android.location.Location location) {
        Utils.sendLocation(apiAction, location);
    }

    /**
     * Reach-point notification; it uses NOTIFICATION_ID too, so it replaces any danger-zone
     * notification shown.
     */
    private void triggerNotification() {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.dalbedor.channel")
                .setSmallIcon(R.drawable.ic_action_notification).setAutoCancel(true).setContentTitle(getString(R.string.reach_point))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.reach_point)));
        notificationBuilder.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.notification_sound));
        notificationBuilder.setVibrate(new long[]{300, 500, 300,});
        Intent action = ActionActivity.newIntent(getApplicationContext(), false, false, false);
        action.putExtra("message", "safe");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(action);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        notificationBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Builds the location client once and connects it; later calls do nothing while a client
     * exists.
     */
    protected void setUpGoogleApiClientIfNeeded() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            mGoogleApiClient.connect();
        }
    }

    /**
     * Opens ActionActivity_ with an "arrived" extra. NEW_TASK is required when starting an
     * activity from a service; SINGLE_TOP reuses an instance already on top.
     */
    private void startActivity() {
        Intent action = new Intent();
        action.setClass(this, ActionActivity_.class);
        action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        action.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        action.putExtra("LocationServiceMessage", "arrived");
        startActivity(action);
    }

    // true stops the vibration heartbeat, false starts it if not running
    public void updateHeartbeat(boolean restart) {
        if (restart) {
            isstart = false;
            if (hearbeat != null) {
                hearbeat.cancel();
                hearbeat = null;
                // The task is cancelled too, so a reference to it cannot keep it scheduled.
                timerTask.cancel();
                timerTask = null;
            }
        } else {

            // Starts only when not running, so repeated start calls never stack timers.
            if (hearbeat == null) {
                hearbeat = new Timer();
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                timerTask = new TimerTask() {

                    @Override
                    public void run() {
                        // The pattern waits 300 ms, vibrates 80, pauses 100, vibrates 60, then
                        // pauses 300, 840 ms in all; -1 plays it once per tick.
                        vibrator.vibrate(pattern, -1);
                    }

                };

                // First pulse after 4 s, then one every 4 s until stopped.
                hearbeat.schedule(timerTask, 4000, 4000);


            }
        }
    }

    /**
     * True while the heartbeat timer exists.
     */
    public boolean isHeartbeatRunning() {
        return hearbeat != null;
    }


    long[] pattern = {300, 80, 100, 60, 300};

    boolean isstart = false;

    /**
     * Ids 0, 1 and 2 are what Storage keeps; each level also carries its display string resource.
     */
    public enum TrackingLevel {
        LOW(0, R.string.tracking_level_low),
        NORMAL(1, R.string.tracking_level_normal),
        HIGH(2, R.string.tracking_level_hight);

        private int idTrackingLevel;
        private int stringResourse;

        TrackingLevel(int point, int str) {
            idTrackingLevel = point;
            stringResourse = str;
        }

        public int getStringResourse() {
            return stringResourse;
        }

        public int getIdTrackingLevel() {
            return idTrackingLevel;
        }

        /**
         * Matches a localized label case-insensitively against each level's string; an unmatched
         * label gives 1, the NORMAL id.
         */
        public static int getIdFromString(Context context, String str) {
            for (TrackingLevel level : TrackingLevel.values()) {
                String s = context.getString(level.stringResourse);
                if (s.equalsIgnoreCase(str))
                    return level.idTrackingLevel;
            }
            return NORMAL.getIdTrackingLevel();
        }

        /**
         * Only 0 and 2 select LOW and HIGH; any other id, such as 5 or -1, gives NORMAL.
         */
        public static TrackingLevel getTrakingLevelById(int idTrackingLevel) {
            if (idTrackingLevel == LOW.idTrackingLevel) {
                return LOW;
            } else if (idTrackingLevel == HIGH.idTrackingLevel) {
                return HIGH;
            }
            return NORMAL;
        }
    }

    /**
     * Recording is enabled only when both the profile setting and the build constant allow it; the
     * observer ignores callbacks.
     */
    public void startVideoRecording() {
        CameraManager manager = CameraManager_.getInstance_(this);
        manager.setObserver(() -> {
        });
        boolean enable = Session.PROFILE_VIDEORECORDING && Const.VIDEO_RECORDING;
        manager.init( enable);
    }
}
