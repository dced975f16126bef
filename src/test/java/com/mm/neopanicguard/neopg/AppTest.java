package com.mm.neopanicguard.neopg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stub server (started once, on the port the build
 * points BuildConfig.SERVER_ROOT at, and reset before each test), and follows the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StubServer server;

    /** Process-wide singletons of the app that would otherwise carry one test's state into the next. */
    private static final String[] SINGLETONS = {
            "com.mm.neopanicguard.neopg.cache.Session",
            "com.mm.neopanicguard.neopg.RemoteConfig_",
            "com.mm.neopanicguard.neopg.newregistration.RegistrationManager_",
            "com.mm.neopanicguard.neopg.util.CheckGPSUtils_",
            "com.mm.neopanicguard.neopg.video.FlashlightManager_",
            "com.mm.neopanicguard.neopg.video.CameraManager_",
    };

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new StubServer().start(Integer.parseInt(System.getProperty("stub.port", "18089")));
        }
        server.reset();
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // A new process has no journey or meeting running.
        com.mm.neopanicguard.neopg.cache.Session.clearJourneyStatus();
        com.mm.neopanicguard.neopg.cache.Session.clearJourneyMeeting();
        com.mm.neopanicguard.neopg.cache.Session.clearMeetingStatus();
        com.mm.neopanicguard.neopg.cache.Session.startPosition = null;
        com.mm.neopanicguard.neopg.cache.Session.legs = null;
        // The phone's player knows every sound the app plays.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
        // The app's crash handler ends the process, which here is the whole test run: a crash fails the test instead, with its trace.
        crashes.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            crashes.add(e);
        });
    }

    private static final java.util.List<Throwable> crashes = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    /** Runs the main looper until the condition holds; background threads get time to answer. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The launcher screen, started as the launcher starts it. */
    protected static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "com.mm.neopanicguard.neopg.activity.SplashActivity_");
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    protected static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent);
        screens.add(screen);
        return screen.setup();
    }

    /**
     * Screens a test started. The home tab polls the server every 10 s on a real clock; after the next
     * test resets the server, its 401 would make the app close that test's screen. So they close here.
     */
    private static final java.util.List<ActivityController<? extends Activity>> screens = new java.util.ArrayList<>();

    @org.junit.After
    public void closeScreens() {
        for (ActivityController<? extends Activity> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // A screen that is already gone.
            }
        }
        screens.clear();
        if (!crashes.isEmpty()) {
            throw new AssertionError("the app crashed", crashes.get(0));
        }
    }

    /** The next screen some screen started, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start a screen of the given class, then starts it. */
    protected static ActivityController<? extends Activity> follow(Class<?> screen) throws ClassNotFoundException {
        Intent[] started = new Intent[1];
        waitUntil(screen.getSimpleName() + " to start", () -> {
            Intent intent = nextStarted();
            while (intent != null && !screen.getName().equals(intent.getComponent().getClassName())) {
                intent = nextStarted();
            }
            started[0] = intent;
            return intent != null;
        });
        return start(started[0]);
    }

    /** The view with this id in the screen's current step (the fragment on top of fragment_container). */
    protected static <T extends View> T stepView(Activity screen, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.Fragment step = ((androidx.fragment.app.FragmentActivity) screen)
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return step.requireView().findViewById(id);
    }

    /** From the start, on a phone with location, an accelerometer and the Bluetooth button service: the welcome screen. */
    protected static Activity openWelcomeScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        android.location.LocationManager locations = (android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        // What Android does when the home tab binds the Bluetooth button service: the service's own binder.
        Intent vsn = new Intent(RuntimeEnvironment.getApplication(), com.vsnmobil.vsnconnect.service.BluetoothLeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(vsn, vsn.getComponent(),
                Robolectric.setupService(com.vsnmobil.vsnconnect.service.BluetoothLeService.class).onBind(vsn));
        launch();
        return follow(com.mm.neopanicguard.neopg.registrationv2.SplashSlideshowActivity.class).get();
    }

    /** From the start: the welcome screen's Login, then the login screen's first step (email or phone). */
    protected static Activity openLoginScreen() throws Exception {
        openWelcomeScreen().findViewById(R.id.textViewLogin).performClick();
        return follow(com.mm.neopanicguard.neopg.registrationv2.login.LoginActivity.class).get();
    }

    /** Types the email and the password into the login screen's two steps. */
    protected static void logInWithEmail(Activity login, String email, String password) {
        ((android.widget.EditText) stepView(login, R.id.editTextEmailAddress)).setText(email);
        stepView(login, R.id.buttonSubmit).performClick();
        ((android.widget.EditText) stepView(login, R.id.editTextPassword)).setText(password);
        stepView(login, R.id.buttonSubmit).performClick();
    }

    /** From the start, logs the stub server's user in with email and password; the main screen it opens. */
    protected static ActivityController<? extends Activity> openMainScreen() throws Exception {
        logInWithEmail(openLoginScreen(), "jane@example.com", "Secret123");
        ActivityController<? extends Activity> main = follow(com.mm.neopanicguard.neopg.activity.ActionActivity_.class);
        runLocationService();
        return main;
    }

    /** Robolectric only records a started service: runs the location service the app started. */
    protected static void runLocationService() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (service != null && !com.mm.neopanicguard.neopg.service.LocationService_.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertTrue("the app started no location service", service != null);
        Robolectric.buildService(com.mm.neopanicguard.neopg.service.LocationService_.class, service).create().startCommand(0, 1);
    }

    /** Taps the main screen's drawer row that shows this text. */
    protected static void drawerRow(Activity main, int text) {
        drawerRow(main, main.getString(text));
    }

    /** Taps the main screen's drawer row that shows this text. */
    protected static void drawerRow(Activity main, String text) {
        android.widget.ListView menu = main.findViewById(R.id.menu_listview);
        for (int i = 0; i < menu.getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no drawer row " + text);
    }

    /** The map view in this view's tree, or null. */
    protected static com.google.android.gms.maps.MapView findMapView(View view) {
        if (view instanceof com.google.android.gms.maps.MapView) {
            return (com.google.android.gms.maps.MapView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            com.google.android.gms.maps.MapView found = findMapView(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Draws the screen into target/screens/<name>.png. */
    protected static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
