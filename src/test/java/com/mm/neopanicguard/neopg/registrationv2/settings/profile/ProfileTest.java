package com.mm.neopanicguard.neopg.registrationv2.settings.profile;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.yalantis.ucrop.UCropActivity;

import com.mm.neopanicguard.neopg.AppTest;
import com.mm.neopanicguard.neopg.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;

import stubserver.State;

/** From the main screen: the profile, the avatar, account requests and login details. */
public class ProfileTest extends AppTest {

    private static State.User jane() {
        return server.state.findByEmail("jane@example.com");
    }

    /** The drawer's Profile row, once the profile has loaded from the server. */
    private static Activity openProfile(Activity main) throws Exception {
        int loads = count("GET user/profile 200");
        drawerRow(main, R.string.menu_array_profile);
        Activity profile = follow(Profile2Activity.class).get();
        waitUntil("the profile to load", () -> count("GET user/profile 200") > loads);
        return profile;
    }

    private static int count(String call) {
        return (int) server.state.log().stream().filter(call::equals).count();
    }

    private static String text(Activity screen, int id) {
        return ((EditText) stepView(screen, id)).getText().toString();
    }

    @Test
    public void profileIsLoadedEditedAndReadBack() throws Exception {
        jane().profile.put("vehicle_make", "Ford");
        Activity main = openMainScreen().get();
        Activity profile = openProfile(main);
        waitUntil("the vehicle shown", () -> text(profile, R.id.editVehicleMake).equals("Ford"));
        ((EditText) stepView(profile, R.id.editVehicleMake)).setText("Volvo");
        stepView(profile, R.id.buttonSubmit).performClick();
        waitUntil("the profile saved", profile::isFinishing);
        assertEquals("Volvo", jane().profile.get("vehicle_make"));
        Activity again = openProfile(main);
        waitUntil("the new vehicle shown", () -> text(again, R.id.editVehicleMake).equals("Volvo"));
    }

    /** A small real image, as a gallery or a camera app would give. */
    private static void writePhoto(OutputStream out) throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "png", out);
        out.close();
    }

    /** Taps the avatar, then the upload dialog's button; the screen the app starts for a result. */
    private static ShadowActivity.IntentForResult chooseAvatarSource(Activity profile, int button) {
        stepView(profile, R.id.avatarImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        return shadowOf(profile).getNextStartedActivityForResult();
    }

    /** Runs the crop screen the profile started and hands its result back. */
    private static void crop(Activity profile) {
        ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        Activity crop = Robolectric.buildActivity(UCropActivity.class, request.intent).setup().get();
        shadowOf(profile).receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    @Test
    public void avatarIsChangedFromGalleryAndCameraThenRemoved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity profile = openProfile(openMainScreen().get());
        ShadowActivity.IntentForResult gallery = chooseAvatarSource(profile, DialogInterface.BUTTON_NEGATIVE);
        File picked = new File(profile.getCacheDir(), "picked.png");
        writePhoto(new java.io.FileOutputStream(picked));
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop(profile);
        waitUntil("the gallery avatar uploaded", () -> jane().avatarImage != null);
        byte[] first = jane().avatarImage;
        waitUntil("the avatar kept in the session", () -> jane().avatar.equals(com.mm.neopanicguard.neopg.cache.Session.getInstance().getLoginResponse().getLoginData().getAvatar()));

        ShadowActivity.IntentForResult camera = chooseAvatarSource(profile, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        writePhoto(profile.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop(profile);
        waitUntil("the camera avatar uploaded", () -> jane().avatarImage != first);
        assertNotNull(jane().avatar);

        waitUntil("the remove link", () -> stepView(profile, R.id.remove_profile_photo).getVisibility() == View.VISIBLE);
        stepView(profile, R.id.remove_profile_photo).performClick();
        waitUntil("the avatar removed", () -> stepView(profile, R.id.remove_profile_photo).getVisibility() == View.GONE);
        assertNull(jane().avatarImage);
        assertNull(com.mm.neopanicguard.neopg.cache.Session.getInstance().getLoginResponse().getLoginData().getAvatar());
    }

    @Test
    public void accountDeletionIsRequestedAndCancelledAndDataDownloadRequested() throws Exception {
        Activity profile = openProfile(openMainScreen().get());
        stepView(profile, R.id.textViewDeleteAccount).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the deletion requested", () -> jane().deleteAccountAt != null);
        waitUntil("the cancel row", () -> stepView(profile, R.id.textViewCancelDeletion).getVisibility() == View.VISIBLE);
        stepView(profile, R.id.textViewCancelDeletion).performClick();
        waitUntil("the deletion cancelled", () -> jane().deleteAccountAt == null);
        waitUntil("the delete row again", () -> stepView(profile, R.id.textViewDeleteAccount).getVisibility() == View.VISIBLE);
        stepView(profile, R.id.textViewDownloadData).performClick();
        waitUntil("the data asked for", () -> jane().dataRequests == 1);
        waitUntil("the download row spent", () -> !stepView(profile, R.id.textViewDownloadData).isEnabled());
    }

    /** The drawer's row for login details, on the choice of what to change. */
    private static Activity openLoginDetails(Activity main) throws Exception {
        drawerRow(main, R.string.menu_array_change_login_details);
        return follow(com.mm.neopanicguard.neopg.registrationv2.updatelogindetails.UpdateLoginDetailsActivity.class).get();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) stepView(screen, id)).setText(text);
    }

    @Test
    public void emailAndPasswordAreChangedOnceTheScreensOwnChecksPass() throws Exception {
        State.User jane = jane();
        Activity main = openMainScreen().get();
        Activity details = openLoginDetails(main);
        stepView(details, R.id.buttonResetEmail).performClick();
        waitUntil("the email shown", () -> text(details, R.id.editEmail).equals("jane@example.com"));
        type(details, R.id.editEmail, "jane@");
        stepView(details, R.id.buttonSubmit).performClick();
        type(details, R.id.editEmail, "jane.doe@example.com");
        stepView(details, R.id.buttonSubmit).performClick();
        waitUntil("the email saved", details::isFinishing);
        assertEquals(1, count("PUT user/profile 200"));
        assertEquals("jane.doe@example.com", jane.email);
        com.mm.neopanicguard.neopg.Storage storage = com.mm.neopanicguard.neopg.Storage.getInstance(main);
        assertEquals("jane.doe@example.com", storage.getLogin());

        Activity again = openLoginDetails(main);
        stepView(again, R.id.buttonResetPassword).performClick();
        type(again, R.id.editTextPassword, "Short1!");
        type(again, R.id.editTextConfirmPassword, "Short1!");
        stepView(again, R.id.buttonSubmit).performClick();
        type(again, R.id.editTextPassword, "NewSecret99!");
        type(again, R.id.editTextConfirmPassword, "NewSecret99!");
        stepView(again, R.id.buttonSubmit).performClick();
        waitUntil("the password saved", again::isFinishing);
        assertEquals(2, count("PUT user/profile 200"));
        assertEquals("NewSecret99!", jane.password);
        assertEquals("NewSecret99!", com.mm.neopanicguard.neopg.Storage.getInstance(main).getPass());
    }

    /** From the start, logs the stub user in with phone and PIN; the main screen it opens. */
    private static Activity openMainScreenByPhone() throws Exception {
        Activity login = openLoginScreen();
        stepView(login, R.id.textViewLoginOtherWay).performClick();
        type(login, R.id.editTextPhone, "7700900123");
        stepView(login, R.id.buttonSubmit).performClick();
        type(login, R.id.pinEntryView, "1234");
        stepView(login, R.id.buttonSubmit).performClick();
        Activity main = follow(com.mm.neopanicguard.neopg.activity.ActionActivity_.class).get();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (service != null && !service.getComponent().getClassName().endsWith("LocationService_")) {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        Robolectric.buildService(com.mm.neopanicguard.neopg.service.LocationService_.class, service).create().startCommand(0, 1);
        return main;
    }

    @Test
    public void phoneAndPinAreChanged() throws Exception {
        Activity main = openMainScreenByPhone();
        Activity details = openLoginDetails(main);
        stepView(details, R.id.buttonResetPhone).performClick();
        waitUntil("the phone shown", () -> text(details, R.id.editPhone).equals("7700900123"));
        type(details, R.id.editPhone, "7700900456");
        stepView(details, R.id.buttonSubmit).performClick();
        waitUntil("the phone saved", details::isFinishing);
        assertEquals("7700900456", jane().mobile);
        assertEquals("44", jane().countryCode);
        assertEquals("7700900456", com.mm.neopanicguard.neopg.Storage.getInstance(main).getPhone());

        Activity again = openLoginDetails(main);
        stepView(again, R.id.buttonResetPin).performClick();
        type(again, R.id.pinEntryView, "4321");
        stepView(again, R.id.buttonSubmit).performClick();
        type(again, R.id.pinEntryView, "4321");
        stepView(again, R.id.buttonSubmit).performClick();
        waitUntil("the PIN saved", again::isFinishing);
        assertEquals("4321", jane().pin);
        assertEquals("4321", com.mm.neopanicguard.neopg.Storage.getInstance(main).getPincode());
    }

    @Test
    public void mobileNumberIsChangedWhereTheMainScreenAsksAfterADeviceChange() throws Exception {
        jane().deviceId = "another-phone";
        Activity main = openMainScreenByPhone();
        View prompt = main.findViewById(R.id.changePhoneNumberView);
        waitUntil("the prompt", prompt::isShown);
        prompt.findViewById(R.id.changeNumberButton).performClick();
        Activity confirm = follow(com.mm.neopanicguard.neopg.activity.ConfirmNumberActivity_.class).get();
        EditText phone = confirm.findViewById(com.mm.hollieguard.R.id.editTextPhone);
        assertEquals("7700900123", phone.getText().toString());
        phone.setText("07700900789");
        confirm.findViewById(com.mm.hollieguard.R.id.buttonSubmit).performClick();
        waitUntil("the number saved", confirm::isFinishing);
        assertEquals("7700900789", jane().mobile);
        assertEquals("7700900789", com.mm.neopanicguard.neopg.cache.Session.getInstance().getLoginResponse().getLoginData().getMobileNumber());
    }

    @Test
    public void newPasswordIsSetWhenTheLoginAsksForOne() throws Exception {
        jane().passwordUpdate = true;
        Activity main = openMainScreen().get();
        shadowOf(Looper.getMainLooper()).idle();
        String asked = main.getString(R.string.reset_password_prompt);
        ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()
                && asked.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).findFirst()
                .map(d -> ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick()).orElseThrow();
        Activity details = follow(com.mm.neopanicguard.neopg.registrationv2.updatelogindetails.UpdateLoginDetailsActivity.class).get();
        stepView(details, R.id.buttonResetPassword).performClick();
        type(details, R.id.editTextPassword, "NewSecret99!");
        type(details, R.id.editTextConfirmPassword, "NewSecret99!");
        stepView(details, R.id.buttonSubmit).performClick();
        waitUntil("the password saved", details::isFinishing);
        assertEquals("NewSecret99!", jane().password);
        assertEquals(false, jane().passwordUpdate);
    }
}
