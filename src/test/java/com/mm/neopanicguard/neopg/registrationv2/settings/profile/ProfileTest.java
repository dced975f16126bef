package com.mm.neopanicguard.neopg.registrationv2.settings.profile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.mm.neopanicguard.neopg.AppTest;
import com.mm.neopanicguard.neopg.R;

import org.junit.Test;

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
}
