package com.mm.neopanicguard.neopg.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a push notification that carries no link: it brings the app to the front, on the
 * screen the user last saw, or on the start screen when the app has no screen open, and closes
 * itself. It shows nothing of its own.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        if (BaseActivity.lastActiveActivity != null && !BaseActivity.lastActiveActivity.isFinishing()) {
            intent = new Intent(this, BaseActivity.lastActiveActivity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent = new Intent(this, SplashActivity_.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
        finish();
    }
}
