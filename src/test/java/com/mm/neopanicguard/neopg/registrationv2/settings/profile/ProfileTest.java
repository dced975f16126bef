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
}
