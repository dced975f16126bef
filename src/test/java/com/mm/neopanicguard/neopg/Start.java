package com.mm.neopanicguard.neopg;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start, run by hand (README): the launcher screen under Robolectric against the stub
 * server, following each screen the app opens and saving a screenshot of each in target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        ActivityController<? extends Activity> screen = launch();
        for (int i = 1; screen != null; i++) {
            Activity activity = screen.get();
            settle(2000);
            screenshot(activity, i + "-" + activity.getClass().getSimpleName());
            System.out.println("screen " + i + ": " + activity.getClass().getName());
            Intent next = null;
            for (long end = System.currentTimeMillis() + 5000; next == null && System.currentTimeMillis() < end; ) {
                settle(100);
                next = nextStarted();
            }
            screen = next == null ? null : start(next);
        }
    }

    private static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil("the screen to settle", () -> System.currentTimeMillis() >= end);
    }
}
