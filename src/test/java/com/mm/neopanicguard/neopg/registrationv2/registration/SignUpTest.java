/*
 * Drives the registration flow and the subscription screens end to end under Robolectric, against
 * the stub server in the shared server field. Each test seeds the server's settings and state
 * before opening a screen, then inspects that state afterwards. Registration steps are fragments
 * swapped into one container of RegistrationActivity. step reads the current fragment, while tap
 * and type act on views found through stepView, and each tap idles the main looper so posted work
 * runs before the next check. waitUntil covers steps that change only after a server round trip,
 * and alert matches error dialogs by their subtitle text. The helpers aboutYou, createPin, signUp
 * and choosePlan are chained in that order to reach the plan screens.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mm.neopanicguard.neopg.AppTest;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.activity.ActionActivity_;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.newregistration.freemium.SubscriptionExpiredActivity;
import com.mm.neopanicguard.neopg.newregistration.freemium.SubscriptionNotStartedActivity;
import com.mm.neopanicguard.neopg.newregistration.freemium.UpgradePopupActivity;
import com.mm.neopanicguard.neopg.registrationv2.SplashSlideshowActivity;
import com.mm.neopanicguard.neopg.newregistration.freemium.ManageSubscriptionActivity;
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.AccessCodeAcceptedFragment;
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.AccountSetupFragment;
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.CardDetailsFragment;
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.ConfirmFragment;
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.ConfirmPaymentPlansFragment;
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.FamilyMembersFragment;
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.PaymentPlansFragment;
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.PhoneNumberVerificationFragment;
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.bio.BioAboutYouFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.RegistrationApi;
import stubserver.State;

/** Signing up from the welcome screen's Register, and the plan and subscription screens. */
public class SignUpTest extends AppTest {

    /** The welcome screen's Register: the first registration step. */
    private static Activity openRegistration() throws Exception {
        // An installed app is signed: the SMS retriever hash is made from the signature.
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        // The signature is placed on the package record before the welcome screen opens, so it is
        // already there when the registration screen starts.
        shadowOf(signing).setSignatures(new Signature[]{new Signature("308201a3")});
        // getInternalMutablePackageInfo returns the record that the shadow package manager keeps
        // for this package. Assigning signingInfo below therefore changes what later lookups of
        // the package see.
        PackageInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        app.signingInfo = signing;
        Activity welcome = openWelcomeScreen();
        // The Register click starts RegistrationActivity, and follow picks up that started
        // activity.
        welcome.findViewById(R.id.buttonSubmit).performClick();
        return follow(RegistrationActivity.class).get();
    }

    /** Access code, phone number and SMS code, about you, PIN, emergency contact and submit: the new user then logs in with phone and PIN. */
    @Test
    public void signsUpAndReachesTheMainScreen() throws Exception {
        // Both flags are set before the registration screen is opened. The test expects the
        // access-code step first and an emergency-contacts button on the checklist later.
        server.settings().addProperty("disable_emergency_contacts_on_registration", false);
        server.settings().addProperty("enable_access_codes", true);
        Activity reg = openRegistration();
        type(reg, R.id.pinEntryView, "ACME01");
        tap(reg, R.id.buttonSubmit);
        // The submit only sends the code, and the accepted-code step appears after the server
        // answers, so the test waits instead of checking at once.
        waitUntil("the accepted code", () -> step(reg) instanceof AccessCodeAcceptedFragment);
        tap(reg, R.id.buttonSubmit);
        type(reg, R.id.editTextPhone, "07700900555");
        tap(reg, R.id.buttonSubmit);
        waitUntil("the SMS code step", () -> step(reg) instanceof PhoneNumberVerificationFragment);
        // The stub server records each SMS it sends, and index 0 is the only one in this run. The
        // local number 07700900555 arrives as 447700900555: the leading zero is dropped and
        // country code 44 is put in front.
        Map<String, String> sms = server.state.smsSent.get(0);
        assertEquals("447700900555", sms.get("mobile_number"));

        // Chooses a code that surely differs from the real one. If the sent code is 11111 the
        // wrong code is 22222; otherwise it is 11111.
        String wrong = sms.get("code").equals("11111") ? "22222" : "11111";
        type(reg, R.id.pinEntryView, wrong);
        alert(reg, "The verification code is not correct");
        ((EditText) stepView(reg, R.id.pinEntryView)).setText("");
        type(reg, R.id.pinEntryView, sms.get("code"));
        waitUntil("the account checklist", () -> step(reg) instanceof AccountSetupFragment);

        // The first attempt reuses the email of the user already on the stub server, and the
        // server refuses it. The email field is then corrected on the same form and submitted
        // again.
        aboutYou(reg, "jane@example.com");
        alert(reg, "Email is already taken");
        ((EditText) stepView(reg, R.id.editTextEmailAddress)).setText("sam@example.com");
        tap(reg, R.id.buttonSubmit);
        waitUntil("the checklist again", () -> step(reg) instanceof AccountSetupFragment);

        // With about-you done, the checklist offers PIN creation and then emergency contacts. The
        // contact's local number 7700900666 is later stored as 447700900666.
        createPin(reg);
        tap(reg, R.id.buttonAddEmergencyContacts);
        type(reg, R.id.editTextFirstName, "Ann");
        type(reg, R.id.editTextLastName, "Lee");
        type(reg, R.id.editTextPhone, "7700900666");
        tap(reg, R.id.buttonSubmit);
        // Saving the contact returns to the checklist without a server wait, so this is checked
        // right after the idle done by tap.
        assertTrue(step(reg) instanceof AccountSetupFragment);
        tap(reg, R.id.buttonSubmit);

        waitUntil("the bio step", () -> step(reg) instanceof BioAboutYouFragment);
        // All stored fields are joined into one string so a failure shows every value at once.
        // They are country code 44, the mobile without its leading zero, PIN 4321, and the names
        // typed in aboutYou.
        State.User sam = server.state.findByEmail("sam@example.com");
        assertEquals("44 7700900555 4321 Sam Lee", sam.countryCode + " " + sam.mobile + " " + sam.pin + " " + sam.firstname + " " + sam.lastname);
        assertEquals("ACME01", sam.couponCode);
        assertEquals("Ann Lee 447700900666", sam.contacts.get(0).get("name") + " " + sam.contacts.get(0).get("phone"));
        // Skipping the bio step ends registration. The main screen opening, and the session token
        // mapping to the new user, show that the app is logged in as that account.
        tap(reg, R.id.textViewSkip);
        follow(ActionActivity_.class);
        assertEquals(sam, server.state.userForToken(Session.ACCESS_TOKEN));
    }

    /** reCAPTCHA's verify host answers, but refuses the check: no SMS code is sent. */
    @Test
    public void aRefusedCaptchaSendsNoCode() throws Exception {
        // Changing the secret the stub expects makes its verify check fail while still answering.
        // The app therefore gets a refusal rather than a network error.
        server.state.recaptchaSecret = "a rotated secret";
        Activity reg = openRegistration();
        type(reg, R.id.editTextPhone, "7700900555");
        tap(reg, R.id.buttonSubmit);
        alert(reg, "Verification failed. Please try again.");
        // An empty smsSent list shows the request never got as far as sending a code.
        assertTrue(server.state.smsSent.isEmpty());
    }

    /** Plans on sale: the named ones of payment_plans.json. */
    private static void sell(String... names) {
        // Keeps the fixture's payment plans whose name is among the arguments, in the file's
        // order. Names missing from the file are skipped, and calling with no names sells nothing.
        com.google.gson.JsonArray plans = new com.google.gson.JsonArray();
        for (com.google.gson.JsonElement plan : server.data("payment_plans.json").getAsJsonArray("paymentPlans")) {
            if (java.util.Arrays.asList(names).contains(plan.getAsJsonObject().get("name").getAsString())) {
                plans.add(plan);
            }
        }
        // JsonObject.add replaces any existing paymentPlans member. Payments are also enabled, so
        // the tests see the plan step after registration.
        server.settings().add("paymentPlans", plans);
        server.settings().addProperty("enable_user_payments", true);
    }

    /** The about-you step: Sam Lee with this email, the terms accepted, submitted. */
    private static void aboutYou(Activity reg, String email) {
        // Opens the about-you form from the account checklist.
        tap(reg, R.id.buttonAboutYou);
        type(reg, R.id.editTextFirstName, "Sam");
        type(reg, R.id.editTextLastName, "Lee");
        type(reg, R.id.editTextEmailAddress, email);
        ((CheckBox) stepView(reg, R.id.cbTerms)).setChecked(true);
        tap(reg, R.id.buttonSubmit);
    }

    /** The PIN step: 4321, then 4321 again. */
    private static void createPin(Activity reg) {
        // The PIN is typed twice. The second entry goes into the pinEntryView of whichever step
        // the first submit brought up.
        tap(reg, R.id.buttonCreatePincode);
        type(reg, R.id.pinEntryView, "4321");
        tap(reg, R.id.buttonSubmit);
        type(reg, R.id.pinEntryView, "4321");
        tap(reg, R.id.buttonSubmit);
    }

    /** From the phone step: number, SMS code, about you, PIN, submit; then the step after registration. */
    private static Fragment signUp(Activity reg) {
        // Uses the number without its leading zero, unlike the first test; this also reaches the
        // SMS step.
        type(reg, R.id.editTextPhone, "7700900555");
        tap(reg, R.id.buttonSubmit);
        waitUntil("the SMS code step", () -> step(reg) instanceof PhoneNumberVerificationFragment);
        // Reads the real code from the stub server's SMS record, so no wrong-code round is needed.
        type(reg, R.id.pinEntryView, server.state.smsSent.get(0).get("code"));
        waitUntil("the account checklist", () -> step(reg) instanceof AccountSetupFragment);
        aboutYou(reg, "sam@example.com");
        waitUntil("the checklist again", () -> step(reg) instanceof AccountSetupFragment);
        createPin(reg);
        // This final checklist submit registers the user. The tests show the plan step follows
        // when sell was called, and the bio step follows otherwise.
        tap(reg, R.id.buttonSubmit);
        // Waits for the checklist to leave rather than for a given fragment, so one helper serves
        // every next step.
        waitUntil("the step after registration", () -> !(step(reg) instanceof AccountSetupFragment));
        return step(reg);
    }

    /** The button of the plan card in the middle of the plans carousel. */
    private static void choosePlan(Activity reg) {
        // The card at adapter position 0 is the one tapped.
        androidx.recyclerview.widget.RecyclerView plans = stepView(reg, R.id.packagesScrollView);
        // findViewHolderForAdapterPosition stays null until the RecyclerView has laid out its
        // holders, hence the wait.
        waitUntil("the plan cards", () -> plans.findViewHolderForAdapterPosition(0) != null);
        plans.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buttonNext).performClick();
        // Lets the fragment change started by the click run before the caller checks the step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the free Basic plan is on sale. Choosing it creates the account with no card step, and
     * the server records one order priced 0.0.
     */
    @Test
    public void aFreePlanCompletes() throws Exception {
        sell("Basic");
        Activity reg = openRegistration();
        assertTrue(signUp(reg) instanceof PaymentPlansFragment);
        choosePlan(reg);
        waitUntil("the confirmation", () -> step(reg) instanceof ConfirmFragment);
        assertEquals("Account Created", ((TextView) stepView(reg, R.id.titleLabel)).getText().toString());
        Map<String, Object> order = server.state.findByEmail("sam@example.com").orders.get(0);
        assertEquals("Basic 0.0", order.get("payment_plan_name") + " " + order.get("original_price"));
    }

    /** A coupon halves the price shown; the card then goes to the billing stand-in, which takes no payment. */
    @Test
    public void aPaidPlanStopsAtBillingUnpaid() throws Exception {
        // Premium shows a total of £6.00, and the coupon typed below takes it to £3.00.
        sell("Premium");
        Activity reg = openRegistration();
        signUp(reg);
        choosePlan(reg);
        assertEquals("£6.00", ((TextView) stepView(reg, R.id.totalLabel)).getText().toString());
        tap(reg, R.id.applyCodeButton);
        type(reg, R.id.txt_pin_entry, "HALF50");
        // The code screen closes itself a second after the code is accepted.
        waitUntil("the plan summary", () -> {
            // Advancing the clock 100 ms on each poll lets the delayed close fire inside the wait,
            // so no fixed sleep is needed.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return step(reg) instanceof ConfirmPaymentPlansFragment;
        });
        assertEquals("£3.00", ((TextView) stepView(reg, R.id.totalLabel)).getText().toString());

        tap(reg, R.id.buttonSubmit);
        // A well-formed card number, a future expiry and a three-digit CVC are typed so the submit
        // gets past the form's own checks.
        type(reg, R.id.editTextCardNumber, "4242424242424242");
        type(reg, R.id.editTextExpiry, "12/39");
        type(reg, R.id.editTextCvc, "123");
        tap(reg, R.id.buttonSubmit);
        alert(reg, "payments are not available");
        assertTrue(step(reg) instanceof CardDetailsFragment);
        // No order is stored because no payment was taken.
        assertTrue(server.state.findByEmail("sam@example.com").orders.isEmpty());
        // Going back to the summary must still show £3.00, not £1.50, which proves the coupon is
        // not applied a second time.
        tap(reg, R.id.buttonBack);
        assertEquals("the coupon is taken once", "£3.00", ((TextView) stepView(reg, R.id.totalLabel)).getText().toString());
    }

    /**
     * After a Family plan, the confirmation leads on to the member step. Two members are added one
     * slot at a time and then sent together.
     */
    @Test
    public void familyMembersAreInvitedAfterAFamilyPlan() throws Exception {
        sell("Family");
        Activity reg = openRegistration();
        signUp(reg);
        choosePlan(reg);
        waitUntil("the confirmation", () -> step(reg) instanceof ConfirmFragment);
        tap(reg, R.id.buttonProceed);
        String[][] members = {{"Kim", "kim@example.com", "7700900777"}, {"Lou", "lou@example.com", "7700900888"}};
        for (int i = 0; i < members.length; i++) {
            // The first pass taps member slot 1 and the second taps slot 2. The two-row array
            // fixes the count at two.
            tap(reg, i == 0 ? R.id.familyMemberButton1 : R.id.familyMemberButton2);
            type(reg, R.id.editTextFirstName, members[i][0]);
            type(reg, R.id.editTextLastName, "Lee");
            type(reg, R.id.editTextEmailAddress, members[i][1]);
            type(reg, R.id.editTextPhone, members[i][2]);
            tap(reg, R.id.buttonSubmit);
            waitUntil("the member list", () -> step(reg) instanceof FamilyMembersFragment);
        }
        // Submitting the member list sends the invites and moves on to the main screen.
        tap(reg, R.id.buttonSubmit);
        follow(ActionActivity_.class);
        java.util.List<Map<String, Object>> invited = server.state.findByEmail("sam@example.com").invites;
        assertEquals(2, invited.size());
        for (int i = 0; i < members.length; i++) {
            // Each invite is compared with its member row joined by spaces, so the invites must be
            // stored in the order they were entered.
            assertEquals(String.join(" ", members[i]), invited.get(i).get("firstname") + " " + invited.get(i).get("email") + " " + invited.get(i).get("mobile_number"));
        }
    }

    @Test
    public void theBioProfileIsSentThenTheUserLogsIn() throws Exception {
        // No plans are sold here, so signUp ends on the bio step. Three pages then follow:
        // appearance, vehicle and medical.
        Activity reg = openRegistration();
        assertTrue(signUp(reg) instanceof BioAboutYouFragment);
        // One simulated second passes before the first bio page's spinner is touched.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        android.widget.Spinner hair = stepView(reg, R.id.viewHairColor).findViewById(R.id.spinner);
        // Item 3 of the hair-colour spinner is the one the final check expects to be stored as
        // Red.
        hair.setSelection(3);
        // The short idle lets the spinner's selection callback run before the submit.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        tap(reg, R.id.buttonSubmit);
        type(reg, R.id.editVehicleMake, "Ford");
        type(reg, R.id.editRegistrationPlate, "AB12 CDE");
        tap(reg, R.id.buttonSubmit);
        type(reg, R.id.etMedicalInfo, "Asthma");
        tap(reg, R.id.buttonSubmit);
        follow(ActionActivity_.class);
        State.User sam = server.state.findByEmail("sam@example.com");
        // Appearance and medical values go into the profile map. Vehicle values go into
        // additionalFields, keyed by their labels.
        assertEquals("Red Ford AB12 CDE Asthma", sam.profile.get("hair_colour") + " " + sam.additionalFields.get("Vehicle Make") + " "
                + sam.additionalFields.get("Vehicle Reg") + " " + sam.profile.get("medical_info"));
    }

    /** A paid monthly plan: the drawer's Manage subscription shows it; cancelling keeps it to the end of the month. */
    @Test
    public void theSubscriptionIsCancelledFromTheDrawer() throws Exception {
        sell("Premium");
        // The seeded user gets an active monthly Premium order, with skipPayment set to 0.
        State.User jane = server.state.findByEmail("jane@example.com");
        jane.skipPayment = 0;
        Map<String, Object> order = new java.util.LinkedHashMap<>();
        order.put("payment_plan_name", "Premium");
        order.put("payment_plan_type", 0);
        order.put("original_price", 6.0);
        order.put("product_attributes", Map.of("period", 1, "count_users", "1"));
        order.put("subscription_active_from", "2026-12-01 00:00:00");
        // The end date is written with the stub server's own DATE format, 14 days past its now. It
        // is therefore in the future whatever the real date is.
        order.put("subscription_active_until", RegistrationApi.DATE.format(RegistrationApi.now().plusDays(14)));
        order.put("created_at", "2026-12-01 00:00:00");
        jane.orders.add(order);
        // The drawer row starts ManageSubscriptionActivity, which fills in the plan description
        // only after loading, hence the wait.
        Activity main = openMainScreen().get();
        drawerRow(main, R.string.menu_array_manage_subscription);
        Activity manage = follow(ManageSubscriptionActivity.class).get();
        waitUntil("the plan", () -> ((TextView) manage.findViewById(R.id.textViewPlanDescription)).getText().toString().startsWith("Premium (recurring monthly)"));
        // Manage subscription opens the registration screen directly on the plan step. manage
        // stays usable afterwards for the cancel check.
        manage.findViewById(R.id.buttonManageSubscription).performClick();
        Activity plans = follow(RegistrationActivity.class).get();
        assertTrue(step(plans) instanceof PaymentPlansFragment);

        // Cancelling asks for confirmation first. The idle lets that dialog show before its
        // positive button is pressed.
        manage.findViewById(R.id.textViewCancelPlan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The stub server marks the very order map seeded above, so that map is polled.
        waitUntil("the cancellation", () -> Boolean.TRUE.equals(order.get("cancelled")));
        // Takes the first 10 characters of the stored year-month-day timestamp and reformats them
        // as dd/MM/yyyy, the form the notice shows.
        String end = java.time.LocalDate.parse(order.get("subscription_active_until").toString().substring(0, 10))
                .format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        // Only the latest dialog is inspected, so the notice must be the last dialog shown and
        // still showing.
        waitUntil("the end-date notice", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().<TextView>findViewById(android.R.id.message).getText().toString().contains(end));
    }

    /** An expired plan: the main screen opens the expired screen, whose close logs out. */
    @Test
    public void anExpiredSubscriptionShowsTheExpiredScreen() throws Exception {
        // An end date in the past makes the seeded user's subscription expired.
        server.state.findByEmail("jane@example.com").subscriptionActiveUntil = "2025-01-01 00:00:00";
        openMainScreen();
        Activity expired = follow(SubscriptionExpiredActivity.class).get();
        expired.findViewById(R.id.imageClose).performClick();
        // One simulated second passes after the close. The logout call then appears in the server
        // log, and ordersHistory is never called.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        waitUntil("the logout", () -> server.state.log().contains("GET user/logout 200"));
        assertFalse(server.state.log().contains("GET user/ordersHistory 200"));
    }

    /** A plan that starts later: login is refused and the countdown shows the days left. */
    @Test
    public void aPlanStartingLaterShowsTheCountdown() throws Exception {
        // The start is 3 days and 1 hour after the stub server's now, and the extra hour makes the
        // counter show 4 rather than 3.
        server.state.findByEmail("jane@example.com").subscriptionStart = RegistrationApi.DATE.format(RegistrationApi.now().plusDays(3).plusHours(1));
        Activity login = openLoginScreen();
        runLocationService();
        logInWithEmail(login, "jane@example.com", "Secret123");
        Activity countdown = follow(SubscriptionNotStartedActivity.class).get();
        assertEquals("4 days", ((TextView) countdown.findViewById(R.id.counterLabel)).getText() + " "
                + ((TextView) countdown.findViewById(R.id.unitLabel)).getText());
        // No access token is kept because the login was refused.
        assertEquals(null, Session.ACCESS_TOKEN);
    }

    /** A free plan: the upgrade prompt; "do not show again" holds at the next start. */
    @Test
    public void aFreePlanShowsTheUpgradePromptUntilToldNotTo() throws Exception {
        // A Basic order priced 0.0 with these attributes is shown on the prompt as Monthly -
        // Single User.
        Map<String, Object> order = new java.util.LinkedHashMap<>();
        order.put("payment_plan_name", "Basic");
        order.put("original_price", 0.0);
        order.put("product_attributes", Map.of("period", 1, "count_users", "1"));
        server.state.findByEmail("jane@example.com").orders.add(order);
        openMainScreen();
        Activity prompt = follow(UpgradePopupActivity.class).get();
        assertEquals("Monthly - Single User", ((TextView) prompt.findViewById(R.id.textViewCurrentPlan)).getText().toString());
        prompt.findViewById(R.id.btnDoNotShowAgain).performClick();

        // Clearing the token and relaunching simulates the next app start, and the choice made on
        // the prompt must carry over to it.
        Session.ACCESS_TOKEN = null;
        launch();
        follow(SplashSlideshowActivity.class);
        follow(ActionActivity_.class);
        // The second ordersHistory call comes from the relaunch. Waiting for it means the prompt
        // decision has been made before the started intents are drained.
        waitUntil("the orders again", () -> server.state.log().stream().filter("GET user/ordersHistory 200"::equals).count() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every activity started since the relaunch, and fails if any of them is the
        // upgrade prompt.
        for (android.content.Intent next = nextStarted(); next != null; next = nextStarted()) {
            assertFalse(next.getComponent().getClassName().endsWith("UpgradePopupActivity"));
        }
    }

    /**
     * Idles first so pending fragment transactions commit. The step is whatever fragment fills
     * fragment_container, or null if there is none.
     */
    private static Fragment step(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Appends rather than replaces, so callers clear a field first when it must hold only the new
     * text.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) stepView(screen, id)).getText().append(text);
    }

    /**
     * Idles after the click so handlers posted to the main looper run before the caller looks.
     */
    private static void tap(Activity screen, int id) {
        stepView(screen, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the screen's alert with this text (it closes itself after 3 s, so a closed one counts). */
    private static void alert(Activity screen, String text) {
        // Searches every dialog shown so far, not just those still showing, because the alert may
        // already have closed. Only dialogs with an error subtitle view are matched, and the text
        // must match exactly.
        java.util.function.BooleanSupplier shown = () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> {
            TextView message = d.findViewById(R.id.error_subtitle_text_view);
            return message != null && text.equals(message.getText().toString());
        });
        // On timeout, rethrows with the current step, whether the screen is finishing, every alert
        // text seen and the server log, and keeps the original error as the cause.
        try {
            waitUntil("the alert", shown);
        } catch (AssertionError e) {
            StringBuilder seen = new StringBuilder();
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                TextView message = d.findViewById(R.id.error_subtitle_text_view);
                seen.append(message == null ? d.getClass().getSimpleName() : message.getText()).append("; ");
            }
            throw new AssertionError("no alert \"" + text + "\" on " + step(screen).getClass().getSimpleName() + (screen.isFinishing() ? " (finishing)" : "")
                    + "; alerts: " + seen + " the server saw " + server.state.log(), e);
        }
    }
}
