/*
 * Runs the startup screen and a chain of checks that runs one step after another before handing
 * over to SplashSlideshowActivity. onCreate clears the session token, closes at once for an exit
 * request or for a duplicate launcher start, and shows the version label. On the first onResume
 * the chain checks Google Play services, fetches the FCM token, updates Lokalise translations,
 * loads app settings, and checks the minimum supported version, then NextActivityTask opens the
 * slideshow and finishes. Each network step that fails shows a retry dialog: Retry reruns that
 * step and OK finishes the activity. A posted task shows the mask overlay when it is enabled.
 */
package com.mm.neopanicguard.neopg.activity;

import com.mm.neopanicguard.neopg.registrationv2.SplashSlideshowActivity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lokalise.sdk.Lokalise;
import com.lokalise.sdk.LokaliseCallback;
import com.lokalise.sdk.LokaliseUpdateError;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.mask.AppAppearanceManager;
import com.mm.neopanicguard.neopg.mask.weather.MaskWeatherViewModel;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_;
import com.mm.neopanicguard.neopg.registrationv2.updates.UpdateManager;
import com.mm.neopanicguard.neopg.registrationv2.views.PermissionsHandler;
import com.mm.neopanicguard.neopg.util.Utils;

import org.androidannotations.annotations.ViewById;

/**
 * Responsible for the splash screen shown when the user enters the application.
 */
public class SplashActivity extends BaseActivity {

    /**
     * Read in onCreate right after setContentView, so it has to be bound by then.
     */
    @ViewById TextView versionLabel;
    /**
     * onResume starts the check chain only while this is null.
     */
    PermissionsHandler permissionsHandler = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared on every creation, before either early-exit path.
        Session.ACCESS_TOKEN = null;
        // An intent with the boolean extra EXIT set to true closes this activity before any layout
        // or setup work.
        boolean exit = getIntent().getBooleanExtra("EXIT", false);
        if (exit) {
            finish();
            return;
        }
        setContentView(R.layout.activity_spalsh);
        setShouldUpdateGlobalSettings(false);
        // The result is ignored here. The check that actually acts on it is in
        // checkGooglePlayServicesAvailability.
        GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        FirebaseApp.initializeApp(getApplicationContext());
        String versionName = "4.1.11";
        versionLabel.setText(versionName);

        // If the task already has other activities and this was a launcher MAIN start, this
        // instance finishes, so the existing activities stay in front and the flow does not start
        // again.
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        Session.updateEventID();

        // A restored instance sets the flag so onResume skips the whole startup chain. A fresh
        // start clears it.
        if (savedInstanceState != null) {
            mAlreadyCalledOnResume = true;
        } else {
            mAlreadyCalledOnResume = false;
        }
    }

    /**
     * When services are not available, a non-cancelable error dialog is shown, and dismissing it
     * ends the process with status 1. Otherwise the FCM token fetch starts, and its callback
     * continues the chain.
     */
    public void checkGooglePlayServicesAvailability() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            Dialog popup = GooglePlayServicesUtil
                    .getErrorDialog(resultCode, this, 69);
            popup.setCancelable(false);
            popup.setOnDismissListener(dialog -> System.exit(1));
            popup.show();
        } else {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // A failed token fetch stops the chain only when isNetworkAvailable
                            // returns false. Its onError offers a retry of this whole check. If
                            // the network is reported up, the chain goes on with an empty token.
                            if (!task.isSuccessful()) {
                                Log.w("TAG", "Fetching FCM registration token failed", task.getException());
                                RegistrationManager manager = RegistrationManager_.getInstance_(SplashActivity.this);
                                if(!manager.isNetworkAvailable(new RegistrationManager.Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError(String error) {
                                        showRetryDialog(error, view -> {
                                            checkGooglePlayServicesAvailability();
                                        });
                                    }
                                })) {
                                    return;
                                }
                            }

                            // For example, a failed task with the network up stores "" in
                            // FCM_TOKEN, and localization still loads.
                            String token = task.isSuccessful() ? task.getResult() : "";
                            Session.FCM_TOKEN = token;
                            loadLocalization();
                        }
                    });
        }
    }
    void loadLocalization(){
        // Clears earlier callbacks so that each retry leaves only one registered callback, and a
        // single update result calls loadSettings only once.
        Lokalise.clearAllCallbacks();
        Lokalise.addCallback(new LokaliseCallback() {
            @Override
            public void onUpdated(long currentVersion, long previousVersion) {
                // A successful update and an up-to-date result both lead to loadSettings.
                loadSettings();
            }

            @Override
            public void onUpdateNotNeeded() {
                loadSettings();

            }

            @Override
            public void onUpdateFailed(LokaliseUpdateError lokaliseUpdateError) {
                RegistrationManager manager = RegistrationManager_.getInstance_(SplashActivity.this);
                // isNetworkAvailable reports only the error, so a true result goes on to settings.
                if (manager.isNetworkAvailable(new RegistrationManager.Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(String error) {
                        showRetryDialog(error, view -> {
                            loadLocalization();
                        });
                    }
                })) {
                    loadSettings();
                }
            }
        });

        // Starts the update, which ends in one of the three callbacks above.
        Lokalise.updateTranslations();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // After a restore, nothing past the base onResume runs, so the chain is not restarted.
        if (mAlreadyCalledOnResume) {
            return;
        }

        if (permissionsHandler == null) {
            checkGooglePlayServicesAvailability();
        }
        // Posted to the label's view queue, so it runs on the main thread after the current work.
        // The weather model is set up only for the mask2 icon, and the mask is shown for any
        // enabled mask.
        versionLabel.post(new Runnable() {
            @Override
            public void run() {
                if(AppAppearanceManager.INSTANCE.isMaskEnabled()){
                    if(AppAppearanceManager.INSTANCE.getActiveAlternativeIcon() == AppAppearanceManager.AlternativeIcon.mask2) {
                        MaskWeatherViewModel.INSTANCE.init(getApplicationContext());
                    }
                    AppAppearanceManager.INSTANCE.showMask(SplashActivity.this);
                }
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /*
    * Goes on to the next page.
    * */
    private void continueWithAllPermission() {
        // AsyncTask.execute is called through runOnUiThread so the task is started from the main
        // thread.
        runOnUiThread(() -> new NextActivityTask().execute());
    }

    @Override
    protected void callPermissions() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The location service runs from the start: the screens before the main screen reach it.
        Utils.startLocationListenerService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    void loadSettings() {
        // Settings already held by the manager skip the network call. onError moves to the UI
        // thread before showing the dialog, and Retry calls loadSettings again.
        RegistrationManager manager = RegistrationManager_.getInstance_(SplashActivity.this);
        if(manager.getSettingsData() == null){
            manager.getAppSettings(new RegistrationManager.Callback() {
                @Override
                public void onSuccess() {
                    runNextActivityTask();
                }

                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        showRetryDialog(error, view -> {
                            loadSettings();
                        });
                    });
                }
            });
        } else {
            runNextActivityTask();
        }
    }

    private void runNextActivityTask(){
        RegistrationManager manager = RegistrationManager_.getInstance_(SplashActivity.this);
        // Expects settings to be loaded and the min-version string to be non-null. An empty string
        // skips the update check.
        String minVersion = manager.getSettingsData().getData().getMinSupportedVersion();
        boolean isUpdating = false;
        if(!minVersion.isEmpty()) {
            // When UpdateManager.run returns true, it has taken over the screen, and no navigation
            // happens.
            isUpdating = UpdateManager.INSTANCE.run(minVersion, this);
        }
        if(!isUpdating) {
            new NextActivityTask().execute();
        }
    }

    /**
     * The dialog cannot be cancelled, so the user has to pick OK, which finishes the activity, or
     * Retry, which calls the listener with a null view. All listeners here ignore that argument.
     */
    void showRetryDialog(String error, View.OnClickListener listener){
        try {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this)
                            .setMessage(error)
                            .setNegativeButton(R.string.ok, (dialog, which) -> {
                                finish();
                            })
                            .setPositiveButton(R.string.retry, (dialog, which) -> {
                                listener.onClick(null);
                            }).setCancelable(false);
            builder.setIcon(android.R.drawable.stat_notify_error);
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }catch (WindowManager.BadTokenException e){
            // the activity window may already be gone
        }
    }

    /**
     * doInBackground does no work. The task only defers navigation to onPostExecute on the main
     * thread.
     */
    private class NextActivityTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Clears the Lokalise callbacks so a later translation update does not call
            // loadSettings on this activity after it has finished.
            Lokalise.clearAllCallbacks();
            Intent intent = new Intent();
            intent.setClass(SplashActivity.this, SplashSlideshowActivity.class);
            // Asks for no transition animation before the slideshow starts and this activity
            // finishes.
            overridePendingTransition(0, 0);
            startActivity(intent);
            finish();
            super.onPostExecute(result);
        }
    }

}
