package com.mm.neopanicguard.neopg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;

import com.mm.neopanicguard.neopg.AppTest;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_;
import com.mm.neopanicguard.neopg.registrationv2.SplashSlideshowActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The panic alert, raised and stopped from the main screen. */
public class AlertsTest extends AppTest {

    /** The phone's accelerometer, which the shake trigger listens to. */
    @org.junit.Before
    public void accelerometer() {
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        org.robolectric.Shadows.shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
    }

    private ActivityController<? extends Activity> main() throws Exception {
        launch();
        Activity welcome = follow(SplashSlideshowActivity.class).get();
        boolean[] done = {false};
        RegistrationManager_.getInstance_(welcome).loginToAppWithPhone("GB", "7700900123", "1234", new RegistrationManager.Callback() {
            public void onSuccess() { done[0] = true; }
            public void onError(String error) { throw new AssertionError(error); }
        });
        waitUntil("login", () -> done[0]);
        return start(new Intent(welcome, ActionActivity_.class));
    }

    private Activity host() throws Exception {
        launch();
        Activity welcome = follow(SplashSlideshowActivity.class).get();
        boolean[] done = {false};
        RegistrationManager_.getInstance_(welcome).loginToAppWithPhone("GB", "7700900123", "1234", new RegistrationManager.Callback() {
            public void onSuccess() { done[0] = true; }
            public void onError(String error) { throw new AssertionError(error); }
        });
        waitUntil("login", () -> done[0]);
        org.robolectric.Robolectric.buildService(com.mm.neopanicguard.neopg.service.LocationService_.class).create();
        return welcome;
    }

    @Test
    public void interim() throws Exception {
        Activity host = host();
        System.out.println("DBG state=" + com.mm.neopanicguard.neopg.cache.Session.appState + " profile=" + com.mm.neopanicguard.neopg.cache.Session.PROFILE_CURRENT + " last=" + BaseActivity.lastActiveActivity + " ls=" + com.mm.neopanicguard.neopg.util.Utils.locationService);
        com.mm.neopanicguard.neopg.cache.Session.PROFILE_CURRENT = "deterrent";
        com.mm.neopanicguard.neopg.util.Utils.startAlert(host);
        for (int i = 0; i < 20; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(50); }
        System.out.println("DBG state=" + com.mm.neopanicguard.neopg.cache.Session.appState + " frags=" + ((androidx.appcompat.app.AppCompatActivity) host).getSupportFragmentManager().getFragments());
        waitUntil("the alarm event", () -> server.state.log().contains("POST event/type 200"));
    }
}
