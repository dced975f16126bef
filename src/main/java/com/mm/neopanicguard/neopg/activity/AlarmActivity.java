package com.mm.neopanicguard.neopg.activity;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse;
import com.mm.neopanicguard.neopg.util.L;

/**
 * Hosts the alarm (AlarmFragment) on a screen of its own: the test alarm from the drawer and the
 * tutorial. A test alarm puts the app in the TEST_ALARM state, so a trigger meanwhile raises no
 * real alert, and tells the server that a test ran (GET event/testAlert); closing the screen ends
 * the test. AlarmActivity_ sets the layout, reads the isTestAlarm extra and runs sendTestAlert in
 * the background.
 */
public class AlarmActivity extends BaseActivity {

    boolean isTestAlarm;

    void initViews() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        if (getSupportFragmentManager().findFragmentById(R.id.alarm_container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.alarm_container, AlarmFragment.getInstance(isTestAlarm), "AlarmFragment")
                    .commit();
            if (isTestAlarm) {
                if (Session.appState == Storage.AppState.TRACK) {
                    Session.appState = Storage.AppState.TEST_ALARM;
                }
                sendTestAlert();
            }
        }
    }

    void sendTestAlert() {
        DefaultJsonResponse response = apiAction.testAlert();
        if (response == null || !response.isSuccess()) {
            L.e("Test alert was not recorded by the server");
        }
    }

    @Override
    public void onBackPressed() {
        endTest();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            endTest();
        }
        super.onDestroy();
    }

    private void endTest() {
        if (isTestAlarm && Session.appState == Storage.AppState.TEST_ALARM) {
            Session.appState = Storage.AppState.TRACK;
        }
    }
}
