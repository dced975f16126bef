package com.mm.neopanicguard.neopg.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.mm.neopanicguard.neopg.AppTest;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.activity.EditAlarmProfileActivity_;
import com.mm.neopanicguard.neopg.util.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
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

    static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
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

    static stubserver.State.User user() {
        return server.state.findByEmail("jane@example.com");
    }
}
