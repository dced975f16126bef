/*
 * Exercises login against the test server through AppTest's helpers: email and password, phone and
 * PIN, a wrong password, the reset link, automatic login on the next start, and logout. Results
 * are checked three ways: the server's request log, the server user bound to the app's current
 * Session.ACCESS_TOKEN, and which screen or fragment ends up in front. Server settings added
 * before the main screen opens shape its bottom bar and drawer.
 */
package com.mm.neopanicguard.neopg.registrationv2.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mm.neopanicguard.neopg.AppTest;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.activity.ActionActivity_;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.HomeFragment_;
import com.mm.neopanicguard.neopg.fragment.ReportsFragment_;
import com.mm.neopanicguard.neopg.registrationv2.journey.WebViewActivity_;
import com.mm.neopanicguard.neopg.registrationv2.SplashSlideshowActivity;
import com.mm.neopanicguard.neopg.registrationv2.login.fragments.ResetLinkSentFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Logging in from the welcome screen, the main screen, logging out. */
public class LoginTest extends AppTest {

    /**
     * Idling first commits pending fragment transactions; then it returns whatever fills the login
     * screen's fragment container.
     */
    private static Fragment step(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String userOfSession() {
        // Maps the app's current access token back to the server's user, showing whose session the
        // app holds.
        return server.state.userForToken(Session.ACCESS_TOKEN).email;
    }

    @Test
    public void logsInWithEmailAndPasswordToTheHomeTab() throws Exception {
        Activity main = openMainScreen().get();

        // openMainScreen logs in by email, so the auth request is logged and the session belongs
        // to the test account.
        assertTrue(server.state.log().contains("POST auth 200"));
        assertEquals("jane@example.com", userOfSession());
        waitUntil("the home tab", () -> ((FragmentActivity) main).getSupportFragmentManager()
                .getFragments().stream().anyMatch(f -> f instanceof HomeFragment_));
    }

    @Test
    public void logsInWithPhoneNumberAndPin() throws Exception {
        Activity login = openLoginScreen();
        // The other-way link switches the form to phone entry; the first submit sends the number
        // and the second sends the PIN.
        stepView(login, R.id.textViewLoginOtherWay).performClick();
        ((EditText) stepView(login, R.id.editTextPhone)).setText("07700900123");
        stepView(login, R.id.buttonSubmit).performClick();
        ((EditText) stepView(login, R.id.pinEntryView)).setText("1234");
        stepView(login, R.id.buttonSubmit).performClick();

        follow(ActionActivity_.class);
        assertEquals("jane@example.com", userOfSession());
    }

    @Test
    public void theBottomBarAndTheDrawerFollowTheSettings() throws Exception {
        server.settings().addProperty("mobile_app_features", "ec,journey,report");
        server.settings().addProperty("reports", 1);
        server.settings().addProperty("support_website", "https://support.example/help");
        server.settings().addProperty("app_dynamic_menu_buttons1_name", "Our news");
        server.settings().addProperty("app_dynamic_menu_buttons1_link", "https://news.example/");
        // A link that comes without a name does not stop the login.
        server.settings().addProperty("app_dynamic_menu_buttons2_link", "https://blog.example/");
        Activity main = openMainScreen().get();

        // The feature list leaves out meetings, so that tab is hidden; reports are enabled and
        // reached through btn_exit.
        assertEquals(View.GONE, main.findViewById(R.id.btn_meeting).getVisibility());
        main.findViewById(R.id.btn_exit).performClick();
        waitUntil("the report tab", () -> topOfContent(main) instanceof ReportsFragment_);
        main.findViewById(R.id.btn_home).performClick();
        waitUntil("the home tab", () -> topOfContent(main) instanceof HomeFragment_);

        drawerRow(main, R.string.menu_array_support);
        // The support setting and the named dynamic menu entry each open the web view with their
        // link in the url_key extra.
        assertEquals("https://support.example/help", follow(WebViewActivity_.class).getIntent().getStringExtra("url_key"));
        drawerRow(main, "Our news");
        assertEquals("https://news.example/", follow(WebViewActivity_.class).getIntent().getStringExtra("url_key"));
    }

    private static Fragment topOfContent(Activity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void aWrongPasswordKeepsTheUserOnTheLoginScreen() throws Exception {
        Activity login = openLoginScreen();
        stepView(login, R.id.buttonSubmit).performClick();
        // An empty form is refused before any auth request reaches the server.
        assertFalse("an empty email is refused by the screen", server.state.log().stream().anyMatch(l -> l.startsWith("POST auth")));

        logInWithEmail(login, "jane@example.com", "wrong");
        waitUntil("the error", () -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.error_title_text_view);
        assertEquals("Invalid login", message.getText().toString());
        // A wrong password shows the server's error in a dialog, leaves no token and starts no
        // main screen.
        assertEquals(null, Session.ACCESS_TOKEN);
        assertTrue(nextStarted() == null || !nextStarted().getComponent().getClassName().endsWith("ActionActivity_"));
    }

    @Test
    public void aForgottenPasswordSendsTheResetLink() throws Exception {
        Activity login = openLoginScreen();
        stepView(login, R.id.textViewTroubleLoggingIn).performClick();
        stepView(login, R.id.buttonForgottenPassword).performClick();
        ((EditText) stepView(login, R.id.editText)).setText("jane@example.com");
        stepView(login, R.id.buttonSubmit).performClick();

        waitUntil("the reset-link screen", () -> step(login) instanceof ResetLinkSentFragment);
        // The server keeps the account's reset requests, and the list is compared as a whole.
        assertEquals("[2]", server.state.findByEmail("jane@example.com").resetRequests.toString());
    }

    @Test
    public void logsInAgainOnTheNextStartWithTheStoredCredentials() throws Exception {
        openMainScreen();
        // Dropping the token while keeping the stored credentials lets the next launch pass the
        // splash slideshow and log in on its own.
        Session.ACCESS_TOKEN = null;

        launch();
        follow(SplashSlideshowActivity.class);
        follow(ActionActivity_.class);
        assertEquals("jane@example.com", userOfSession());
    }

    @Test
    public void theDrawerListsTheRowsAndLogsOut() throws Exception {
        Activity main = openMainScreen().get();
        ListView menu = main.findViewById(R.id.menu_listview);
        assertTrue(menu.getCount() > 3);

        // Logout asks for confirmation and then a PIN before the server logout is called.
        main.findViewById(R.id.textViewLogout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog safe = (AlertDialog) ShadowDialog.getLatestDialog();
        safe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.pin_edit_text)).setText("2503");
        main.findViewById(R.id.pin_ok_button).performClick();

        waitUntil("the server logout", () -> server.state.log().contains("GET user/logout 200"));
        launch();
        follow(SplashSlideshowActivity.class);
        // Waiting 1.5 s gives any automatic login a chance to start a screen before checking that
        // none did.
        settle();
        assertTrue("no auto-login after logging out", nextStarted() == null);
    }

    @Test
    public void aRunningJourneyComesBackAfterLogin() throws Exception {
        java.util.Map<String, Object> journey = new java.util.LinkedHashMap<>();
        journey.put("event_id", 7);
        journey.put("start_latitude", 51.5);
        journey.put("start_longitude", -0.12);
        journey.put("end_latitude", 51.51);
        journey.put("end_longitude", -0.1);
        journey.put("created_at", "2026-12-17 10:00:00");
        // A journey saved in the server's progress for the user is read back at login and sets
        // Session.isJourneyStart.
        server.state.findByEmail("jane@example.com").progress.put("Journey", journey);

        openMainScreen();
        waitUntil("the journey to be restored", () -> Session.isJourneyStart);
    }

    private static void settle() {
        // Waits on wall-clock time rather than the looper clock, polling through waitUntil until
        // 1.5 s have passed.
        long end = System.currentTimeMillis() + 1500;
        waitUntil("the screen to settle", () -> System.currentTimeMillis() >= end);
    }
}
