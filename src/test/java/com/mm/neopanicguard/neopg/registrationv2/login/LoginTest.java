package com.mm.neopanicguard.neopg.registrationv2.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mm.neopanicguard.neopg.AppTest;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.HomeFragment_;

import org.junit.Test;

/** Logging in from the welcome screen, the main screen, logging out. */
public class LoginTest extends AppTest {

    @Test
    public void logsInWithEmailAndPasswordToTheHomeTab() throws Exception {
        Activity main = openMainScreen().get();

        assertTrue(server.state.log().contains("POST auth 200"));
        assertNotNull(Session.ACCESS_TOKEN);
        assertEquals(server.state.userForToken(Session.ACCESS_TOKEN).email, "jane@example.com");
        waitUntil("the home tab", () -> ((androidx.fragment.app.FragmentActivity) main).getSupportFragmentManager()
                .getFragments().stream().anyMatch(f -> f instanceof HomeFragment_));
    }
}
