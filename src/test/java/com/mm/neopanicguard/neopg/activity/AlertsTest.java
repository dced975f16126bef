/*
 * Drives the panic alert end to end under Robolectric. Each test logs into the main screen and
 * raises an alert, by sliding the home bar, shaking the accelerometer or calling startAlert a
 * second time. It then checks the events the test server recorded for the account,
 * Session.appState and which fragments are added. The helpers chain: openAlert slides the bar and
 * waits for both an alert fragment and the first event, askForPin goes from the alert screen's
 * cancel through the are-you-safe dialog to the PIN fragment, and enterPin types the digits and
 * drains the main looper. device() runs before each test and before any activity is opened.
 */
package com.mm.neopanicguard.neopg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.SeekBar;

import android.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mm.neopanicguard.neopg.AppTest;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.registrationv2.SplashSlideshowActivity;
import com.mm.neopanicguard.neopg.registrationv2.views.SeekBarWithValue;
import com.mm.neopanicguard.neopg.service.LocationService_;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The panic alert, raised from the main screen, shown for the profile, and stopped with the PIN. */
public class AlertsTest extends AppTest {

    /**
     * Kept as a field so the shake test pushes its readings through the same manager the sensor
     * was added to.
     */
    private SensorManager sensors;

    /**
     * The phone's accelerometer, which the shake trigger listens to, and its camera with a flash.
     */
    @Before
    public void device() {
        // Runs ahead of any screen, so an accelerometer and a flash camera are in place when the
        // app first asks for them.
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Setting FLASH_INFO_AVAILABLE to true gives camera "0" a flash, which the torch test
        // later reads back through getTorchMode("0").
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", flash);
    }

    @Test
    public void slidingRaisesTheAlertOfTheProfile() throws Exception {
        Activity main = openAlert();

        // A slide is recorded under the PressAndHold trigger value; no separate slide value is
        // expected.
        assertEquals("2", events().get(0).get("event_type_id"));
        assertEquals(String.valueOf(Storage.TriggerType.PressAndHold.value), events().get(0).get("type_trigger"));
        assertEquals(Storage.AppState.ALARM, Session.appState);
        assertNotNull(alertScreen(main).requireView().findViewById(R.id.tv_cancel_alert));
    }

    @Test
    public void shakingFillsTheWheelAndRaisesTheAlert() throws Exception {
        Activity main = mainScreen();
        // The switch image is tapped before shaking starts, and the loop below shakes until an
        // alert fragment is added.
        main.findViewById(R.id.switchImageView).performClick();
        // Deadline is the profile shake length in seconds turned into milliseconds, plus a 3 s
        // margin; a shake length of 4 gives 4000 + 3000 = 7000 ms.
        long end = System.currentTimeMillis() + Session.PROFILE_SHAKE_LENGTH * 1000L + 3000;
        for (int i = 0; alertScreen(main) == null; i++) {
            assertTrue("no alert after shaking", System.currentTimeMillis() < end);
            // x alternates between 30 on even and 0 on odd iterations, with 9.8 on z, so each pair
            // of readings is one swing; idling the looper and sleeping 40 ms lets the app react
            // before the next reading.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[] {i % 2 == 0 ? 30f : 0f, 0f, 9.8f}).build());
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        waitUntil("the alarm event", () -> !events().isEmpty());
        assertEquals(String.valueOf(Storage.TriggerType.Shake.value), events().get(0).get("type_trigger"));
        // Exactly one event, even though readings kept coming until the alert screen appeared.
        assertEquals(1, events().size());
    }

    @Test
    public void theRightPinStopsTheAlertAndAWrongOneIsRefused() throws Exception {
        Activity main = openAlert();
        Fragment pin = askForPin(main);

        // 1111 is refused: the PIN fragment stays added and the state stays ALARM.
        enterPin(pin, "1111");
        assertTrue(pin.isAdded());
        assertEquals(Storage.AppState.ALARM, Session.appState);

        // 2503 is accepted: a second event with close_alert set arrives, the state moves to TRACK
        // and the alert fragment is removed.
        enterPin(pin, "2503");
        waitUntil("the alert to close on the server", () -> events().size() == 2);
        assertEquals("1", events().get(1).get("close_alert"));
        assertEquals(Storage.AppState.TRACK, Session.appState);
        waitUntil("the home screen", () -> alertScreen(main) == null);
    }

    @Test
    public void theDuressPinShowsTheLoggedOutScreenWhileTheAlertGoesOn() throws Exception {
        Activity main = openAlert();
        // 9999 opens the slideshow screen with the ALARM extra while the state stays ALARM and no
        // close event is sent, so the count stays at one.
        enterPin(askForPin(main), "9999");

        Activity loggedOut = follow(SplashSlideshowActivity.class).get();
        assertTrue(loggedOut.getIntent().getBooleanExtra("ALARM", false));
        assertEquals(Storage.AppState.ALARM, Session.appState);
        assertEquals(1, events().size());
    }

    @Test
    public void aSecondTriggerSoundsTheAlarmWithTheFlashingTorch() throws Exception {
        Activity main = openAlert();
        // A second trigger while the alert screen is already up brings the AlarmFragment and the
        // torch.
        com.mm.neopanicguard.neopg.util.Utils.startAlert(main);

        waitUntil("the alarm screen", () -> fragment(main, "AlarmFragment") != null);
        CameraManager camera = (CameraManager) main.getSystemService(Context.CAMERA_SERVICE);
        // The torch must first turn on, then be off 300 ms of looper time later; that off reading
        // is what tells a flashing torch from a steady one.
        waitUntil("the torch to flash", () -> shadowOf(camera).getTorchMode("0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse("the torch flashes", shadowOf(camera).getTorchMode("0"));
    }

    /** A second trigger while the older report screen is in front: back there does not silence the alarm. */
    @Test
    public void backDoesNotSilenceTheAlarmOnAnotherScreen() throws Exception {
        // Registers Picasso's provider so the category icon URL can be loaded for the report grid.
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.mm.neopanicguard.neopg.com.squareup.picasso");
        // Reports are enabled, with one category whose icon is served by the test server.
        server.settings().addProperty("reports", 1);
        com.google.gson.JsonArray categories = new com.google.gson.JsonArray();
        com.google.gson.JsonObject category = new com.google.gson.JsonObject();
        category.addProperty("title", "Graffiti");
        category.addProperty("icon", server.rootUrl() + "static/icon1.png");
        categories.add(category);
        server.settings().add("report_categories", categories);
        Activity main = openAlert();
        drawerRow(main, R.string.report);
        waitUntil("the categories", () -> main.findViewById(R.id.reports_list) != null);
        androidx.recyclerview.widget.RecyclerView grid = main.findViewById(R.id.reports_list);
        // The grid is measured and laid out by hand at 1080x2000 so that its first child exists to
        // be clicked.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 2000);
        grid.getChildAt(0).performClick();
        Activity report = follow(ReportActivity_.class).get();
        // The alert is started from main while the report screen is in front, so the AlarmFragment
        // is expected on the report screen.
        com.mm.neopanicguard.neopg.util.Utils.startAlert(main);
        waitUntil("the alarm screen", () -> fragment(report, "AlarmFragment") != null);

        // Back on the report screen, then a drained looper, must still leave the AlarmFragment
        // added.
        report.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragment(report, "AlarmFragment"));
    }

    @Test
    public void callsTheEmergencyNumberFromTheAlertScreen() throws Exception {
        // The number comes from the server settings and CALL_PHONE is granted before login, so the
        // tap yields an ACTION_CALL intent to tel:999.
        server.settings().addProperty("state_emergency_service", "999");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        Activity main = openAlert();
        alertScreen(main).requireView().findViewById(R.id.tv_call_999).performClick();

        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:999", call.getDataString());
    }

    @Test
    public void theDrawersTestAlarmIsATestTheServerHears() throws Exception {
        Activity main = mainScreen();
        drawerRow(main, R.string.start_test_alarm);
        Activity alarm = follow(AlarmActivity_.class).get();

        // The drawer's test alarm opens AlarmActivity, records an event with test_alert set,
        // enters TEST_ALARM and shows the test title.
        waitUntil("the test on the server", () -> !events().isEmpty());
        assertEquals("1", events().get(0).get("test_alert"));
        assertEquals(Storage.AppState.TEST_ALARM, Session.appState);
        assertEquals(main.getString(R.string.test_alarm_title),
                ((TextView) alarm.findViewById(R.id.alarm_title_text_view)).getText().toString());
    }

    @Test
    public void duringTheTestPeriodAfterSignUpASlideIsATestAlarm() throws Exception {
        // A two-hour trial: right after login the countdown reads 01:59:.., and a slide then gives
        // only TEST_ALARM, with no alert fragment and no server event.
        server.settings().addProperty("alert_trial_hours", 2);
        Activity main = mainScreen();
        waitUntil("the countdown", () -> main.findViewById(R.id.testAllertCommenceRoot).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) main.findViewById(R.id.testAllertCommenceTextView)).getText().toString().startsWith("01:59:"));

        slide(main);
        waitUntil("the test alarm", () -> Session.appState == Storage.AppState.TEST_ALARM);
        assertNull(alertScreen(main));
        assertTrue(events().isEmpty());
    }

    @Test
    public void theAlertSettingsAreSavedAndReadBack() throws Exception {
        ActivityController<? extends Activity> home = openMainScreen();
        Activity main = home.get();
        drawerRow(main, R.string.app_and_alert_settings);
        Activity settings = follow(EditAlarmProfileActivity_.class).get();
        settings.findViewById(R.id.currentProfileControl).findViewById(R.id.button2).performClick();
        // The background row starts a picker for a result; the test answers it with a 360x640 PNG
        // written to the cache dir, and that size is checked later on the alert background.
        settings.findViewById(R.id.alert_background_row).performClick();
        File picture = new File(settings.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Switch pulse = settings.findViewById(R.id.pulseCheckBox);
        // Pulse is toggled relative to its current value, so the assertions hold whatever default
        // the profile had.
        boolean pulseWas = pulse.isChecked();
        pulse.performClick();
        ((SeekBarWithValue) settings.findViewById(R.id.shakeLengthSeekBar)).setProgress(4);
        ((SeekBarWithValue) settings.findViewById(R.id.videoLengthSeekBar)).setProgress(2);
        settings.findViewById(R.id.save_button).performClick();

        // Values land in a preferences file named after the current profile with "_profile"
        // appended.
        SharedPreferences saved = settings.getSharedPreferences(Storage.getInstance(settings).getProfile() + "_profile", Context.MODE_PRIVATE);
        assertEquals(!pulseWas, saved.getBoolean("pulse", pulseWas));
        // Shake position 4 is stored as "4" but video position 2 as "30", so the video slider's
        // stored value is a mapped length rather than the raw progress.
        assertEquals("4", saved.getString("shake_length", null));
        assertEquals("30", saved.getString("video_length", null));
        // Reopening the settings checks that the saved values are read back into the controls.
        drawerRow(main, R.string.app_and_alert_settings);
        Activity again = follow(EditAlarmProfileActivity_.class).get();
        assertEquals(!pulseWas, ((Switch) again.findViewById(R.id.pulseCheckBox)).isChecked());
        assertEquals(4, ((SeekBarWithValue) again.findViewById(R.id.shakeLengthSeekBar)).getProgress());
        assertEquals(2, ((SeekBarWithValue) again.findViewById(R.id.videoLengthSeekBar)).getProgress());

        again.findViewById(R.id.save_button).performClick();
        // The home screen is paused and resumed after the second save; the next slide must then
        // show the stealth alert with the picked picture.
        home.pause().resume();
        slide(main);
        waitUntil("the stealth alert", () -> alertScreen(main) != null);
        Drawable background = alertScreen(main).requireView().findViewById(R.id.alert_bg).getBackground();
        Bitmap shown = ((BitmapDrawable) background).getBitmap();
        assertEquals("the picked picture", "360x640", shown.getWidth() + "x" + shown.getHeight());
    }

    private static Activity mainScreen() throws Exception {
        return openMainScreen().get();
    }

    /** Slides the home screen's bar to the end. */
    private static void slide(Activity main) {
        // Progress goes up in steps and ends at 95, not 100, so the slider's listener sees each
        // value on the way.
        SeekBar slider = main.findViewById(R.id.slide_to_activate_seekbar);
        for (int progress : new int[] {25, 50, 75, 95}) {
            slider.setProgress(progress);
        }
    }

    /** The main screen after sliding the home screen's bar to the end: the alert screen is up. */
    private static Activity openAlert() throws Exception {
        Activity main = mainScreen();
        slide(main);
        // Waits for both the alert fragment and the first server event, so callers can read
        // events().get(0) at once.
        waitUntil("the alert screen", () -> alertScreen(main) != null);
        waitUntil("the alarm event", () -> !events().isEmpty());
        return main;
    }

    /** Cancel on the alert screen, then "I am safe": the PIN screen. */
    private static Fragment askForPin(Activity main) {
        alertScreen(main).requireView().findViewById(R.id.tv_cancel_alert).performClick();
        waitUntil("are you safe", () -> fragment(main, "NewAreYouSafeNowDialog") != null);
        AlertDialog areYouSafe = (AlertDialog) ((DialogFragment) fragment(main, "NewAreYouSafeNowDialog")).requireDialog();
        areYouSafe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the PIN screen", () -> fragment(main, "PIN_FRAGMENT_TAG") != null);
        return fragment(main, "PIN_FRAGMENT_TAG");
    }

    private static void enterPin(Fragment pin, String digits) {
        ((EditText) pin.requireView().findViewById(R.id.pin_edit_text)).setText(digits);
        pin.requireView().findViewById(R.id.pin_ok_button).performClick();
        // Runs the work that the OK click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment alertScreen(Activity main) {
        // Either fragment counts as the alert screen: DeterrentAlertFragment is checked first,
        // then PersonalStealthAlertFragment, giving null when neither is added.
        Fragment deterrent = fragment(main, "DeterrentAlertFragment");
        return deterrent != null ? deterrent : fragment(main, "PersonalStealthAlertFragment");
    }

    /** The fragment on the screen under this tag, or null. */
    private static Fragment fragment(Activity main, String tag) {
        Fragment fragment = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment found by its tag but no longer added counts as gone, so waits for a closed
        // screen can end.
        return fragment != null && fragment.isAdded() ? fragment : null;
    }

    private static List<Map<String, String>> events() {
        // Read afresh from the server state on each call, so waits see events as they arrive.
        return server.state.findByEmail("jane@example.com").events;
    }
}
