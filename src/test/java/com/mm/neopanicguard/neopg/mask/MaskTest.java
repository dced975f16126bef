/*
 * Drives the app under Robolectric, from the main screen into the disguise ("mask") features and
 * the tutorial overlays, using AppTest's helpers to open screens, follow started activities, tap
 * drawer rows and wait on conditions. Each mask test picks a mask on the app-appearance setup
 * page, tries it with a timed hold on its secret view and keeps it. It then simulates leaving and
 * returning, checks that the mask covers the app, and checks that another hold lifts it. Launcher
 * changes are read back as package-manager enabled states of activity aliases. Tutorial tests set
 * the server's tutorial flag and the TutorialManager and TutorialPresenter instances, then compare
 * each overlay page's subtitle.
 */
package com.mm.neopanicguard.neopg.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.mm.neopanicguard.neopg.AppTest;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.registrationv2.settings.contacts.Contacts2Activity;
import com.mm.neopanicguard.neopg.registrationv2.settings.contacts.ContactsListFragment;
import com.mm.neopanicguard.neopg.service.LocationService_;
import com.mm.neopanicguard.neopg.util.PermissionUtils;
import com.mm.neopanicguard.neopg.registrationv2.tutorial.ResetTutorialActivity;
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialManager;
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialPresenter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** From the main screen: launcher icons, the calculator and weather masks, the first app-appearance prompt, the overlay tutorial and its replay. */
public class MaskTest extends AppTest {

    /** Opens the drawer entry's screen from the main screen. */
    private static Activity fromDrawer(int entry, Class<? extends Activity> screen) throws Exception {
        // The drawer row is tapped on a freshly opened main screen, then the activity it starts is
        // followed and created.
        drawerRow(mainScreen(), entry);
        return follow(screen).get();
    }

    private static Activity mainScreen() throws Exception {
        return openMainScreen().get();
    }

    private static AppAppearanceSetupActivity openAppAppearance() throws Exception {
        return (AppAppearanceSetupActivity) fromDrawer(R.string.app_appearance, AppAppearanceSetupActivity.class);
    }

    private static void answerYes() {
        // The cast assumes the most recent dialog is a platform AlertDialog; idling afterwards
        // runs whatever the positive button posts to the main looper.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int state(String component) {
        Context app = RuntimeEnvironment.getApplication();
        // Launcher entries are activity aliases under the activity package; the result is the
        // PackageManager COMPONENT_ENABLED_STATE_ value for one.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, "com.mm.neopanicguard.neopg.activity." + component));
    }

    /** Touches the view and holds it for the given time. */
    private static void hold(View view, long millis) {
        // Both events share down time t and the up event's time is t + millis. The looper clock
        // advances by the same amount between them, so a long-press timer the view posts on down
        // can fire before the up arrives.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every visible screen leaves the front (the one given last), then that one comes back. */
    private static void leaveAndReturn(Activity front) {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        // A copy of the resumed set is reordered so the front screen is paused and stopped last;
        // if it was not resumed, it is added anyway.
        List<Activity> resumed = new ArrayList<>(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED));
        resumed.remove(front);
        resumed.add(front);
        resumed.forEach(in::callActivityOnPause);
        resumed.forEach(in::callActivityOnStop);
        // Only the front screen is restarted and resumed; the rest stay stopped.
        in.callActivityOnRestart(front);
        in.callActivityOnStart(front);
        in.callActivityOnResume(front);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Tries the mask from its setup page through the 3 s hold, then keeps it as the launcher entry. */
    private static BaseMaskView tryMaskAndKeepIt(AppAppearanceSetupActivity setup, View secret) {
        BaseMaskView mask = setup.findViewById(R.id.maskView);
        // The first click starts the trial. Holding the secret view past the 3 s mark moves the
        // shared mode to tutorial2, where the same button keeps the mask and the confirmation
        // dialog is accepted.
        mask.promptButton1.performClick();
        hold(secret, 3100);
        assertEquals(BaseMaskView.Mode.tutorial2, BaseMaskView.Companion.getMode());
        mask.promptButton1.performClick();
        answerYes();
        return mask;
    }

    @Test
    public void choosesAnotherLauncherIcon() throws Exception {
        AppAppearanceSetupActivity setup = openAppAppearance();
        View page = setup.getFrag0().requireView();
        // Icon 3 corresponds to the SplashActivityAlias_3 alias checked below, which becomes
        // enabled while SplashActivity_ is disabled.
        page.findViewById(R.id.linearLayoutIcon3).performClick();
        page.findViewById(R.id.buttonSubmit).performClick();
        answerYes();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("SplashActivityAlias_3"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("SplashActivity_"));
        // Started intents are drained until one names a class ending in ProcessPhoenix. Its first
        // restart intent must target the new alias, so the app comes back under the chosen icon.
        Intent rebirth = nextStarted();
        while (!rebirth.getComponent().getClassName().endsWith("ProcessPhoenix")) {
            rebirth = nextStarted();
        }
        Intent restart = (Intent) rebirth.getParcelableArrayListExtra("phoenix_restart_intents").get(0);
        assertEquals("com.mm.neopanicguard.neopg.activity.SplashActivityAlias_3", restart.getComponent().getClassName());
    }

    @Test
    public void calculatorMaskCoversTheAppComputesAndLiftsOnAHeldZero() throws Exception {
        AppAppearanceSetupActivity setup = openAppAppearance();
        // The setup screen's segmented control moves to its second fragment. That page's submit is
        // pressed without changing the page's own segmented choice, which gives the mask checked
        // as SplashActivityAlias_mask_1.
        setup.findViewById(R.id.segmentedView).findViewById(R.id.button2).performClick();
        setup.getFrag1().requireView().findViewById(R.id.buttonSubmit).performClick();
        // For the calculator mask, the secret view is the 0 key.
        BaseMaskView mask = tryMaskAndKeepIt(setup, setup.findViewById(R.id.textView_0));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("SplashActivityAlias_mask_1"));

        // After leaving and coming back, the mask is visible again over the setup screen.
        leaveAndReturn(setup);
        assertEquals(View.VISIBLE, mask.getVisibility());
        // AC, 1, +, 2, = computes 1 + 2 and shows it as 3.0.
        for (int key : new int[] {R.id.textView_AC, R.id.textView_1, R.id.textView_Add, R.id.textView_2, R.id.textView_Result}) {
            mask.findViewById(key).performClick();
        }
        assertEquals("3.0", ((TextView) mask.findViewById(R.id.textViewDisplay)).getText().toString());
        // Holding 0 past 3 s lifts the mask, unlike the short taps above, which only compute.
        hold(mask.findViewById(R.id.textView_0), 3100);
        assertEquals(View.GONE, mask.getVisibility());
    }

    @Test
    public void weatherMaskShowsTheForecastForWhereThePhoneIs() throws Exception {
        // Fine-location permission and a last known GPS fix are set before the screen opens, so
        // the weather mask has a position to request the forecast for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location london = new Location(LocationManager.GPS_PROVIDER);
        london.setLatitude(51.5);
        london.setLongitude(-0.12);
        london.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, london);
        AppAppearanceSetupActivity setup = openAppAppearance();
        setup.findViewById(R.id.segmentedView).findViewById(R.id.button2).performClick();
        View page = setup.getFrag1().requireView();
        // Pressing the page's own second segment picks the weather mask instead of the calculator,
        // checked below as SplashActivityAlias_mask_2.
        page.findViewById(R.id.segmentedView).findViewById(R.id.button2).performClick();
        page.findViewById(R.id.buttonSubmit).performClick();

        BaseMaskView mask = setup.findViewById(R.id.maskView);
        TextView city = mask.findViewById(R.id.textViewCurrentCity);
        // The forecast counts as ready once the city label reads London and the loading layer is
        // gone; the server log must then show the forecast request answered with 200.
        waitUntil("the forecast", () -> "London".equals(city.getText().toString())
                && mask.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE);
        assertTrue(server.state.log().contains("GET weather/data/2.5/onecall 200"));
        // For the weather mask, the secret view is the weather image.
        tryMaskAndKeepIt(setup, mask.findViewById(R.id.imageViewWeather));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("SplashActivityAlias_mask_2"));

        leaveAndReturn(setup);
        assertEquals(View.VISIBLE, mask.getVisibility());
        hold(mask.findViewById(R.id.imageViewWeather), 3100);
        assertEquals(View.GONE, mask.getVisibility());
    }

    @Test
    public void firstPromptAfterTheTutorialOpensAppAppearance() throws Exception {
        Activity main = mainScreen();
        BaseMaskView prompt = main.findViewById(R.id.maskView);
        // The mode lives on BaseMaskView's companion, so it is shared state; on a freshly
        // logged-in main screen it is firstPrompt.
        assertEquals(BaseMaskView.Mode.firstPrompt, BaseMaskView.Companion.getMode());
        assertEquals(View.VISIBLE, prompt.getVisibility());

        // The prompt's first button opens app appearance and hides the prompt.
        prompt.promptButton1.performClick();
        follow(AppAppearanceSetupActivity.class);
        assertEquals(View.GONE, prompt.getVisibility());
    }

    @Test
    public void replaysAllTutorialsFromTheDrawer() throws Exception {
        // The server setting enables the tutorial, and skipTutorial marks it completed so the
        // reset below has something to undo.
        server.settings().addProperty("disable_app_tutorial", false);
        TutorialManager.INSTANCE.skipTutorial();
        Activity reset = fromDrawer(R.string.restart_tutorial, ResetTutorialActivity.class);

        reset.findViewById(R.id.buttonResetAllTutorials).performClick();
        // The reset screen finishes itself, leaves the tutorial incomplete and sets the
        // presenter's current flow back to onboarding.
        assertTrue(reset.isFinishing());
        assertFalse(TutorialManager.INSTANCE.getTutorialCompleted());
        assertEquals(TutorialPresenter.FlowType.onboarding, TutorialPresenter.getInstance().getCurrentFlow().getFlowType());
    }

    @Test
    public void firstLoginTutorialStepsThroughHomeTheDrawerContactsAndProfileAndSkipEndsIt() throws Exception {
        server.settings().addProperty("disable_app_tutorial", false);
        // The manager and, once the screen is open, the presenter are both reset to onboarding.
        // All permissions are then granted, and a pause and resume lets the screen show the
        // overlay, which gets 300 ms to appear.
        TutorialManager.INSTANCE.resetTutorial();
        ActivityController<? extends Activity> main = openMainScreen();
        TutorialPresenter.getInstance().resetTutorial(TutorialPresenter.FlowType.onboarding);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.getAllPermissions());
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // This one main-screen overlay shows both the first getting-started page and, at the end,
        // the welcome page.
        View overlay = main.get().findViewById(R.id.tutorialView);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(main.get().getString(R.string.tutorial_onboarding_getting_started_title), ((TextView) overlay.findViewById(R.id.titleLabel)).getText().toString());
        overlay.findViewById(R.id.nextButton).performClick();
        assertPage(R.string.tutorial_ec1_subtitle, overlay);
        // The drawer's own overlay carries the second contacts step; 800 ms of idling lets the
        // drawer open before the check.
        main.get().findViewById(R.id.drawer_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertPage(R.string.tutorial_ec2_subtitle, main.get().findViewById(R.id.drawerTutorialView));

        drawerRow(main.get(), R.string.menu_array_contacts);
        Activity contacts = follow(Contacts2Activity.class).get();
        // The presenter's current app screen shows when the contacts list is the screen the
        // overlay belongs to.
        waitUntil("the contacts page", () -> TutorialPresenter.getInstance().getAppScreen() instanceof ContactsListFragment);
        assertPage(R.string.tutorial_ec3_subtitle, stepView(contacts, R.id.tutorialView));
        // Submit on the list opens the contact form for step 4; filling and submitting it returns
        // to the list for step 5.
        stepView(contacts, R.id.buttonSubmit).performClick();
        assertPage(R.string.tutorial_ec4_subtitle, stepView(contacts, R.id.tutorialView));
        ((EditText) stepView(contacts, R.id.editTextFirstName)).setText("Bob");
        ((EditText) stepView(contacts, R.id.editTextLastName)).setText("Stone");
        ((EditText) stepView(contacts, R.id.editTextPhone)).setText("7700900002");
        stepView(contacts, R.id.buttonSubmit).performClick();
        waitUntil("back on the list", () -> TutorialPresenter.getInstance().getAppScreen() instanceof ContactsListFragment);
        assertPage(R.string.tutorial_ec5_subtitle, stepView(contacts, R.id.tutorialView));
        stepView(contacts, R.id.tutorialView).findViewById(R.id.nextButton).performClick();
        // Back leaves contacts, and the full stop-restart cycle brings the main screen to the
        // front, where the drawer overlay continues with the first profile step.
        stepView(contacts, R.id.buttonBack).performClick();
        main.pause().stop().restart().start().resume();

        main.get().findViewById(R.id.drawer_button).performClick();
        assertPage(R.string.tutorial_profile_info_1_subtitle, main.get().findViewById(R.id.drawerTutorialView));
        drawerRow(main.get(), R.string.menu_array_profile);
        ActivityController<? extends Activity> profile = follow(com.mm.neopanicguard.neopg.registrationv2.settings.profile.Profile2Activity.class);
        waitUntil("the profile page", () -> TutorialPresenter.getInstance().getAppScreen() instanceof com.mm.neopanicguard.neopg.registrationv2.settings.profile.ProfileFragment);
        View profileOverlay = stepView(profile.get(), R.id.tutorialView);
        assertPage(R.string.tutorial_profile_info_2_subtitle, profileOverlay);
        profileOverlay.findViewById(R.id.nextButton).performClick();
        assertPage(R.string.tutorial_profile_info_3_subtitle, profileOverlay);
        // Skipping on the third profile page saves the profile, which shows up as the server
        // logging the PUT with 200.
        profileOverlay.findViewById(R.id.skipButton).performClick();
        waitUntil("the profile saved", () -> server.state.log().contains("PUT user/profile 200"));

        // Back on the main screen, the same overlay shows the welcome page; skipping it makes it
        // INVISIBLE rather than GONE and marks the whole tutorial completed.
        main.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(main.get().getString(R.string.tutorial_welcome_title), ((TextView) overlay.findViewById(R.id.titleLabel)).getText().toString());
        overlay.findViewById(R.id.skipButton).performClick();
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertTrue(TutorialManager.INSTANCE.getTutorialCompleted());
    }

    @Test
    public void theAlertTutorialReplaysFromTheDrawerAndStepsThroughTheAlertScreen() throws Exception {
        // The alert replay starts on the home screen's overlay at page 1.
        ActivityController<? extends Activity> main = replayFromTheDrawer(R.id.buttonResetAlert);
        assertPage(R.string.tutorial_alert_1_subtitle, main.get().findViewById(R.id.tutorialView));

        android.widget.SeekBar slider = main.get().findViewById(R.id.slide_to_activate_seekbar);
        // Moving the slide-to-activate seek bar in steps up to 95 brings up the alert screen, a
        // fragment tagged DeterrentAlertFragment.
        for (int progress : new int[] {25, 50, 75, 95}) {
            slider.setProgress(progress);
        }
        androidx.fragment.app.FragmentManager fragments = ((androidx.fragment.app.FragmentActivity) main.get()).getSupportFragmentManager();
        waitUntil("the alert screen", () -> fragments.findFragmentByTag("DeterrentAlertFragment") != null);
        androidx.fragment.app.Fragment alert = fragments.findFragmentByTag("DeterrentAlertFragment");
        View overlay = alert.requireView().findViewById(R.id.tutorialView);
        // Pages 2, 5, 6 and 7 follow one another on the alert fragment's overlay; the next button
        // after the last page closes the alert screen.
        for (int page : new int[] {R.string.tutorial_alert_2_subtitle, R.string.tutorial_alert_5_subtitle,
                R.string.tutorial_alert_6_subtitle, R.string.tutorial_alert_7_subtitle}) {
            assertPage(page, overlay);
            overlay.findViewById(R.id.nextButton).performClick();
        }
        waitUntil("the alert screen closed", () -> !alert.isAdded());
    }

    @Test
    public void theJourneyTutorialReplaysFromTheDrawerOnHomeAndThePlanner() throws Exception {
        ActivityController<? extends Activity> main = replayFromTheDrawer(R.id.buttonResetJourney);
        assertPage(R.string.tutorial_journey_1_subtitle, main.get().findViewById(R.id.mainTutorialView));

        main.get().findViewById(R.id.btn_journey).performClick();
        // One second of idling lets the journey button replace the content frame with the planner
        // fragment, which carries page 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        androidx.fragment.app.Fragment planner = ((androidx.fragment.app.FragmentActivity) main.get()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(planner instanceof com.mm.neopanicguard.neopg.registrationv2.journeybt.JourneyFirstFragment_);
        assertPage(R.string.tutorial_journey_3_subtitle, planner.requireView().findViewById(R.id.tutorialView));
    }

    @Test
    public void theLiveLocationTutorialReplaysOnHomeAndTheSharingScreen() throws Exception {
        ActivityController<? extends Activity> main = replayFromTheDrawer(R.id.buttonResetShareLocation);
        assertPage(R.string.tutorial_live_location_1_subtitle, main.get().findViewById(R.id.tutorialView));

        // The drawer's share row opens the sharing screen, whose overlay continues at page 2.
        drawerRow(main.get(), R.string.share_live_location);
        Activity share = follow(com.mm.neopanicguard.neopg.registrationv2.share_location.ShareLocationActivity.class).get();
        assertPage(R.string.tutorial_live_location_2_subtitle, share.findViewById(R.id.tutorialView));
    }

    @Test
    public void theCheckInTutorialReplaysOnHome() throws Exception {
        ActivityController<? extends Activity> main = replayFromTheDrawer(R.id.buttonResetCheckIn);
        assertPage(R.string.tutorial_checkin_1_subtitle, main.get().findViewById(R.id.tutorialView));
    }

    /**
     * A user past the first login (the tutorial done, every introduction seen, as the app holds it)
     * replays one tutorial with the drawer's reset screen's button; the main screen, back in front.
     */
    private static ActivityController<? extends Activity> replayFromTheDrawer(int button) throws Exception {
        // Skipping marks the first-login tutorial done, and the three setters mark the other
        // introductions seen. The chosen reset button then re-enables one flow, and a pause and
        // resume of the main screen lets it show.
        server.settings().addProperty("disable_app_tutorial", false);
        TutorialManager.INSTANCE.skipTutorial();
        ActivityController<? extends Activity> main = openMainScreen();
        TutorialPresenter.getInstance().setJourneyCompleted(true);
        TutorialPresenter.getInstance().setShareLocationCompleted(true);
        TutorialPresenter.getInstance().setCheckInCompleted(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.getAllPermissions());
        drawerRow(main.get(), R.string.restart_tutorial);
        follow(ResetTutorialActivity.class).get().findViewById(button).performClick();
        main.pause().resume();
        return main;
    }

    private static void assertPage(int subtitle, View overlay) {
        // Idles 500 ms, then another 100 ms on each poll, until the overlay is visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Some screens register their overlay only once their server calls come back.
        waitUntil("the tutorial page", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return overlay.getVisibility() == View.VISIBLE;
        });
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Subtitles are HTML strings and the label holds the rendered text, so the expected value
        // is the string passed through Html.fromHtml and flattened to plain text.
        assertEquals(Html.fromHtml(overlay.getContext().getString(subtitle)).toString(),
                ((TextView) overlay.findViewById(R.id.subtitleLabel)).getText().toString());
    }
}
