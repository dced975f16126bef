package com.mm.neopanicguard.neopg.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.mm.neopanicguard.neopg.AppTest;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.activity.EditAlarmProfileActivity_;
import com.mm.neopanicguard.neopg.activity.NotificationActivity;
import com.mm.neopanicguard.neopg.registrationv2.checkin.CheckinActivity;
import com.mm.neopanicguard.neopg.registrationv2.ghostmode.GhostModeActivity;
import com.mm.neopanicguard.neopg.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** The location service while the user is logged in: tracking, zones, warnings, pushes, check-in and ghost mode. */
public class TrackingTest extends AppTest {

    @Test
    public void aNewFixReachesTheServerAtTheChosenTrackingLevel() throws Exception {
        Activity main = openMainScreen().get();
        long before = System.currentTimeMillis() - 1000;
        move(51.5074, -0.1278);

        Map<String, String> sent = sentAt("51.5074");
        assertEquals("12", sent.get("accuracy"));
        assertEquals("0", sent.get("ghost_mode"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long time = utc.parse(sent.get("device_utc_time")).getTime();
        assertTrue(time >= before - 1000 && time <= System.currentTimeMillis());

        drawerRow(main, R.string.app_and_alert_settings);
        Activity settings = follow(EditAlarmProfileActivity_.class).get();
        settings.findViewById(R.id.trackingLevelControl).findViewById(R.id.button3).performClick();
        deliverToService();
        List<android.location.LocationRequest> requests = shadowOf(locations()).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(server.settings().get("tracking_level_high").getAsLong() * 1000,
                requests.get(requests.size() - 1).getIntervalMillis());
    }

    @Test
    public void enteringAndLeavingADangerZoneNotifiesAndTheZoneShowsOnTheHomeMap() throws Exception {
        Activity main = openMainScreen().get();
        move(51.5013, -0.1383);

        waitUntil("the in-zone notification", () -> zoneNotice(R.string.danger_zone_in) != null);
        assertEquals(ZONE, zoneNotice(R.string.danger_zone_in).extras.getString(Notification.EXTRA_TEXT));
        tapHomeMapCentre(main);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ZONE, ShadowToast.getTextOfLatestToast());

        later();
        move(51.5074, -0.1278);
        waitUntil("the out-of-zone notification", () -> zoneNotice(R.string.danger_zone_out) != null);
    }

    @Test
    public void gpsOffWarnsOverTheAppAndALostConnectionIsANotificationInTheBackground() throws Exception {
        Activity main = openMainScreen().get();
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.gps_warning_active), latestDialogMessage());

        toBackground();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("noConnectivity", true));
        shadowOf(Looper.getMainLooper()).idle();
        Notification lost = shadowOf(notifications()).getNotification(14);
        assertEquals(main.getString(R.string.data_loss), lost.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aPushWithALinkOpensTheLinkAndOneWithoutOpensTheApp() throws Exception {
        Activity main = openMainScreen().get();
        push("{\"content\": {\"title\": \"NOTIFICATION\", \"body\": \"Road closed\", \"acme2\": {\"link\": \"https://example.com/news\"}}}");
        Notification withLink = shadowOf(notifications()).getNotification(PGFirebaseMessagingService.NOTIFICATION_ID);
        assertEquals("Road closed", withLink.extras.getString(Notification.EXTRA_TEXT));
        while (nextStarted() != null) {
            // screens the main screen opened before
        }
        withLink.contentIntent.send();
        Intent opened = nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/news", opened.getDataString());

        push("{\"content\": {\"title\": \"WV_NOTIFICATION\", \"body\": \"Stay safe tonight\"}}");
        shadowOf(notifications()).getNotification(PGFirebaseMessagingService.WV_NOTIFICATION_ID).contentIntent.send();
        follow(NotificationActivity.class);
        assertEquals(main.getClass().getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void checkInSendsTheAddressAfterTheCountdownAndCancellingSendsNothing() throws Exception {
        Activity main = openMainScreen().get();
        move(51.5074, -0.1278);
        sentAt("51.5074");
        drawerRow(main, R.string.check_in);
        Activity cancelled = follow(CheckinActivity.class).get();
        cancelled.findViewById(R.id.textViewCancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(cancelled.isFinishing());

        drawerRow(main, R.string.check_in);
        CheckinActivity checkin = (CheckinActivity) follow(CheckinActivity.class).get();
        Address address = new Address(Locale.UK);
        address.setAddressLine(0, "10 Downing Street, London");
        shadowOf(checkin.getGeocoder()).setFromLocation(List.of(address));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(Integer.parseInt(((TextView) checkin.findViewById(R.id.countdownLabel)).getText().toString()) < 10);
        assertTrue(user().checkins.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitUntil("the check-in sent", () -> main.getString(R.string.check_in_sent)
                .equals(((TextView) checkin.findViewById(R.id.textViewCancel)).getText().toString()));
        assertEquals(1, user().checkins.size());
        assertEquals("10 Downing Street, London", user().checkins.get(0).get("location_address"));
        assertEquals("51.5074", user().checkins.get(0).get("latitude"));
    }

    @Test
    public void ghostModeFlagsTheLocationsSentAndShowsTheOverlayOnHome() throws Exception {
        ActivityController<? extends Activity> controller = openMainScreen();
        Activity main = controller.get();
        drawerRow(main, R.string.ghost_mode);
        follow(GhostModeActivity.class).get().findViewById(R.id.turnOnButton).performClick();
        controller.pause().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ghostModeRoot).getVisibility());
        move(51.5101, -0.1340);
        assertEquals("1", sentAt("51.5101").get("ghost_mode"));

        drawerRow(main, R.string.ghost_mode);
        assertEquals(View.GONE, main.findViewById(R.id.ghostModeRoot).getVisibility());
        later();
        move(51.5202, -0.1340);
        assertEquals("0", sentAt("51.5202").get("ghost_mode"));
    }

    static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Time for a next fix to count: the service sends at most one location each 5 s (by the wall
     * clock), and the phone gives fixes no faster than the tracking level's interval (30 s at the
     * normal level).
     */
    static void later() throws InterruptedException {
        Thread.sleep(5100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    /** The phone reports a GPS fix here, accurate to 12 m. */
    static void move(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(12.5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(locations()).simulateLocation(fix);
    }

    /** The location the server received with this latitude. */
    static Map<String, String> sentAt(String latitude) {
        Map<String, String>[] found = new Map[1];
        waitUntil("the location " + latitude + " on the server", () -> {
            synchronized (user().locations) {
                for (Map<String, String> l : user().locations) {
                    if (latitude.equals(l.get("latitude"))) {
                        found[0] = l;
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Android hands a start request to the running service: the one the main screen started. */
    static void deliverToService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (intent != null) {
            if (LocationService_.class.getName().equals(intent.getComponent().getClassName())) {
                Utils.locationService.onStartCommand(intent, 0, 2);
            }
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The zone in zones.json beside the stub server, as the notifications name it: group, then zone. */
    static final String ZONE = "Unsafe at night - Closed park";

    /** The danger-zone notification with this message about ZONE, or null. */
    static Notification zoneNotice(int message) {
        String text = RuntimeEnvironment.getApplication().getString(message).replace("{zonename}", ZONE);
        Notification notice = shadowOf(notifications()).getNotification(LocationService.NOTIFICATION_ID);
        return notice != null && text.equals(notice.extras.getString(Notification.EXTRA_BIG_TEXT)) ? notice : null;
    }

    static String latestDialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** A tap in the middle of the home screen's map, where the camera shows the user's position. */
    static void tapHomeMapCentre(Activity main) {
        View map = mapIn(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("HomeFragment").requireView());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: the screen is laid out
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View mapIn(View view) {
        if (view instanceof com.google.android.gms.maps.MapView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = mapIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The user leaves the app: every screen still showing is paused and stopped. */
    static void toBackground() {
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        for (Activity screen : new ArrayList<>(monitor.getActivitiesInStage(Stage.RESUMED))) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        }
        for (Stage stage : new Stage[] {Stage.PAUSED, Stage.STARTED}) {
            for (Activity screen : new ArrayList<>(monitor.getActivitiesInStage(stage))) {
                InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
            }
        }
    }

    /** Firebase delivers a data message to the app's messaging service. */
    static void push(String data) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClass(RuntimeEnvironment.getApplication(), PGFirebaseMessagingService.class)
                .putExtra("from", "1234567890").putExtra("data", data);
        Robolectric.buildService(PGFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    static stubserver.State.User user() {
        return server.state.findByEmail("jane@example.com");
    }
}
