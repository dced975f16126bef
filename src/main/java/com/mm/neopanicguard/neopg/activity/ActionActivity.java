/*
 * Runs the main signed-in screen and coordinates the journey and meeting lifecycles, the alerts
 * that escalate from them, logout, runtime permissions and the avatar upload flow. Most of the
 * shared state sits in static `Session` fields, and other code reaches the live activity through
 * `getInstance()`. `onCreate` registers three in-app broadcast receivers and `onDestroy`
 * unregisters them. Journey safety checks use `java.util.Timer` tasks, which run on the timer's
 * own thread; an unanswered prompt ends in `startAlert(true)`. Dialog answers come back through
 * `onUserAnswer`, and PIN results come back through `onPinListener`. In both, an integer mode
 * selects the follow-up action.
 */
package com.mm.neopanicguard.neopg.activity;

import com.mm.neopanicguard.neopg.registrationv2.SplashSlideshowActivity;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.api.GetDirectionsFromGoogle;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.flic.FlicManagerPG;
import com.mm.neopanicguard.neopg.flic2.Flic2ManagerPG;
import com.mm.neopanicguard.neopg.fragment.HomeFragment;
import com.mm.neopanicguard.neopg.fragment.MeetingNoteFragment;
import com.mm.neopanicguard.neopg.fragment.dialogs.CancelMeetingTimeDialog;
import com.mm.neopanicguard.neopg.fragment.dialogs.ChosePhoneFragment;
import com.mm.neopanicguard.neopg.fragment.dialogs.OnPermissionsCallback;
import com.mm.neopanicguard.neopg.fragment.dialogs.PermissionsCallbackEmmiter;
import com.mm.neopanicguard.neopg.fragment.dialogs.SetPasswordListener;
import com.mm.neopanicguard.neopg.fragment.dialogs.StartAlertFragment;
import com.mm.neopanicguard.neopg.fragment.dialogs.UploadProfileDialog;
import com.mm.neopanicguard.neopg.fragment.dialogs.UploadProfilePhotoListener;
import com.mm.neopanicguard.neopg.mask.AppAppearanceManager;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_;
import com.mm.neopanicguard.neopg.newregistration.freemium.SubscriptionExpiredActivity;
import com.mm.neopanicguard.neopg.newregistration.freemium.SubscriptionRepository;
import com.mm.neopanicguard.neopg.newregistration.freemium.UpgradePopupActivity;
import com.mm.neopanicguard.neopg.objects.AvatarResponse;
import com.mm.neopanicguard.neopg.objects.CancelSubscriptionResponse;
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse;
import com.mm.neopanicguard.neopg.objects.Mandown;
import com.mm.neopanicguard.neopg.objects.MeetingJsonResponse;
import com.mm.neopanicguard.neopg.objects.OrdersHistoryJsonResponse;
import com.mm.neopanicguard.neopg.objects.login.LoginResponse;
import com.mm.neopanicguard.neopg.registrationv2.changephonenumber.ChangePhoneNumberPromptView;
import com.mm.neopanicguard.neopg.registrationv2.notifications.NotificationsManager;
import com.mm.neopanicguard.neopg.registrationv2.rate.RateActivity;
import com.mm.neopanicguard.neopg.registrationv2.state.StateManager;
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialManager;
import com.mm.neopanicguard.neopg.registrationv2.updatelogindetails.UpdateLoginDetailsActivity;
import com.mm.neopanicguard.neopg.service.LocationService;
import com.mm.neopanicguard.neopg.service.LocationService_;
import com.mm.neopanicguard.neopg.service.MeetingTimerService;
import com.mm.neopanicguard.neopg.util.L;
import com.mm.neopanicguard.neopg.util.PermissionUtils;
import com.mm.neopanicguard.neopg.util.SA;
import com.mm.neopanicguard.neopg.util.Utils;
import com.mm.neopanicguard.neopg.view.VideoWebView;
import com.dalbedor.reportingtool.Common;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;
import com.soundcloud.android.crop.Crop;
import com.vsnmobil.vsnconnect.service.BluetoothLeService;

import io.flic.flic2libandroid.Flic2Manager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.springframework.core.io.FileSystemResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import retrofit2.Response;

public class ActionActivity extends MainActivity implements MeetingNoteFragment.OnMeetingStart,
        ChosePhoneFragment.OnPhoneChooseListener,
        HomeFragment.AvatarChangeListener,
        MainActivity.OnMenuChangePhoto,
        UploadProfilePhotoListener,
        SetPasswordListener,PermissionsCallbackEmmiter {

    /**
     * Intent extra keys written by `newIntent`, which every caller uses to build the launch intent
     * for this screen.
     */
    private static final String STOP_JOURNEY = "STOP_JOURNEY";
    private static final String STOP_MEETING = "STOP_MEETING";
    private static final String UPDATE_EVENT = "UPDATE_EVENT";
    public static final String FROM_NOTIFICATION = "FROM_NOTIFICATION";
    /**
     * Request code for the camera capture that `startPhotoIntent` starts; `onActivityResult`
     * matches on it and sends every other code to the superclass.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 2;
    private static final String TAG = ActionActivity.class.getSimpleName();
    /**
     * Set at the top of `onCreate`, so it points at the most recently created instance and stays
     * null until one exists.
     */
    private static ActionActivity sharedInstance;
    /**
     * Scheduled when the user chooses to continue the journey; when it fires it re-arms the
     * destination prompt.
     */
    private Timer promptToStopJourneyTimer;
    /**
     * Counts down to an automatic alert while a safety question goes unanswered; `startAlert` and
     * the mode 21 handlers cancel it and set it back to null.
     */
    public Timer journeyNotRespondedTimer;
    /**
     * Returns the static instance as it stands, which may be null or an activity that is already
     * destroyed.
     */
    public static ActionActivity getInstance() {
        return sharedInstance;
    }
    /**
     * Callbacks waiting for the next permission result; `onRequestPermissionsResult` notifies each
     * one and then clears the list, so a registration lasts for one result only.
     */
    protected ArrayList<OnPermissionsCallback> permissionsCallbacks = new ArrayList<OnPermissionsCallback>();

    /**
     * Action of the in-app broadcast that `mReachedDestinationReceiver` listens for.
     */
    public static final String JOURNEY_REACHED_DESTINATION = "journey.reached.destination";
    /**
     * Gate so that only one stop-journey prompt is open at a time. It is cleared when a prompt is
     * shown and set again by the "No" answer or by the five-minute re-arm timer.
     */
    boolean shouldPromptToStopJourney = true;
    
    /**
     * Kept so the not-responded timer can dismiss the prompt; set back to null whenever the prompt
     * is answered or dismissed.
     */
    private AlertDialog promptToContinueJourneyDialog = null;

    @Override
    public void addPermissionsCallbackListener(OnPermissionsCallback permissionsCallback) {
        permissionsCallbacks.add(permissionsCallback);
    }

    /**
     * Handles the in-app broadcast sent when a journey reaches its destination, and switches to
     * the UI thread because it shows a dialog.
     */
    class ReachedDestinationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(() -> {
                // Broadcasts that arrive while a prompt is already pending are ignored, so a
                // second not-responded timer is never scheduled on top of the first.
                if (shouldPromptToStopJourney) {
                    shouldPromptToStopJourney = false;
                    presentAlertToStopJourney();
                    // Single-shot timer: 5 * 60 * 1000 = 300000 ms, so if the user has not
                    // answered five minutes after the prompt, the task runs once on the timer
                    // thread.
                    journeyNotRespondedTimer = new Timer();
                    journeyNotRespondedTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Closes the "are you safe" dialog if it is showing.
                            // `dismissAllowingStateLoss` does not throw when the activity has
                            // already saved its state.
                            Fragment dialog = getSupportFragmentManager().findFragmentByTag("NewAreYouSafeNowDialog");
                            if (dialog != null){
                                ((DialogFragment)dialog).dismissAllowingStateLoss();
                            }
                            if (promptToContinueJourneyDialog != null) {
                                promptToContinueJourneyDialog.dismiss();
                                promptToContinueJourneyDialog = null;
                            }
                            // Alarm escalation: cancels any active journey and meeting, then
                            // starts the alert.
                            startAlert(true);
                        }
                    }, 5 * 60 * 1000);
                }
            });
        }
    }

    /**
     * Warns the user through three channels at once (a notification, a beep and a modal dialog)
     * and asks whether the journey continues.
     */
    private void presentAlertToStopJourney() {
        triggerNotification();

        Utils.playBeep(getApplicationContext());

        promptToContinueJourneyDialog = new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.pg_prompt_to_continue_journey))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When a meeting is running, "Yes" opens the meeting screen and stops the
                        // escalation, and no re-prompt is scheduled.
                        if (Session.isMeetingRunning) {
                            openMeetingFragment();
                            if (journeyNotRespondedTimer != null) {
                                journeyNotRespondedTimer.cancel();
                            }
                        } else {
                            // Without a meeting, the prompt re-arms five minutes later (300000
                            // ms), and the location service is restarted with the stop-journey
                            // flag set to false.
                            promptToStopJourneyTimer = new Timer();
                            promptToStopJourneyTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    shouldPromptToStopJourney = true;
                                    startLocationServiceWithStopJourney(false);
                                }
                            }, 5 * 60 * 1000);
                            promptToContinueJourneyDialog = null;
                            // Both branches cancel the not-responded timer.
                            journeyNotRespondedTimer.cancel();
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "No" re-arms the gate straight away, ends the journey on the server and
                        // clears the stored location message.
                        promptToContinueJourneyDialog = null;
                        shouldPromptToStopJourney = true;
                        doStopJourneyAction();
                        messageString = "";
                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // If there is no notification service, the method returns before the PIN
                        // screen is shown.
                        if (notificationManager == null) return;
                        notificationManager.cancelAll();
                        // The PIN result is handled in `onPinListener` under mode 21, which clears
                        // the journey and meeting state.
                        showNewPinCodeFragment(21);
                    }
                })
                .setCancelable(false)
                .create();

        // Set again on the built dialog so that neither the back key nor a tap outside can dismiss
        // it without an answer.
        promptToContinueJourneyDialog.setCancelable(false);
        promptToContinueJourneyDialog.setCanceledOnTouchOutside(false);
        promptToContinueJourneyDialog.show();
    }

    /**
     * Holds the last "LocationServiceMessage" extra. `readExtras` reacts to the value "arrived"
     * and resets the field to an empty string once it is handled.
     */
    String messageString = "";

    /**
     * Posts the "complete your journey" notification under `LocationService.NOTIFICATION_ID`, so
     * it replaces whatever notification the service is showing with that id.
     */
    private void triggerNotification() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "com.dalbedor.channel")
                        .setSmallIcon(R.drawable.ic_action_notification)
                        .setAutoCancel(true)
                        .setContentTitle(getString(R.string.prompt_to_complete_journey))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(getString(R.string.prompt_to_complete_journey)));

        // Points the notification sound at the app's raw beep resource through an android.resource
        // URI built from the package name and resource id.
        mBuilder.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.beep_sound));

        // Vibration pattern values alternate between waiting and vibrating: wait 300 ms, vibrate
        // 500 ms, wait 300 ms.
        mBuilder.setVibrate(new long[]{300, 500, 300});
        // A tap reopens this screen with all three stop/update flags false and a "message" extra
        // of "safe".
        Intent notifyIntent = newIntent(getApplicationContext(), false, false, false);
        notifyIntent.putExtra("message", "safe");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(notifyIntent);
        // FLAG_UPDATE_CURRENT swaps in the new extras on a matching PendingIntent. Newer platforms
        // require the mutability flag to be stated explicitly.
        PendingIntent pIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        mBuilder.setContentIntent(pIntent);
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(LocationService.NOTIFICATION_ID, mBuilder.build());
    }

    GetDirectionsFromGoogle getDirectionsFromGoogle;
    ServerApiErrorHandler myErrorHandler;

    /**
     * Routes REST errors from both API clients to the same handler. Both fields must be set before
     * this is called.
     */
    void setExceptionHandler() {
        getDirectionsFromGoogle.setRestErrorHandler(myErrorHandler);
        apiAction.setRestErrorHandler(myErrorHandler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before `super.onCreate`, so code reached from the superclass's setup can
        // already find this instance.
        sharedInstance = this;
        mAlreadyCalledOnResume = false;

        try {
            // Window features must be requested before any content is added. The call therefore
            // comes before `super.onCreate`, and a rejection is logged instead of crashing.
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        } catch (Exception e) {
            Log.e(TAG, "requestWindowFeature", e);
        }
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            // MainActivity found no login session and is restarting the app.
            return;
        }

        try {
            // Sets up the Flic 2 button library only when that feature is enabled. If setup fails,
            // the process is killed outright rather than left running.
            if (Session.getInstance().getFlic2Enabled()) {
                Flic2Manager.init(Session.context.getApplicationContext(), new Handler());
                Flic2ManagerPG.INSTANCE.setContext(getApplicationContext());
            }
        } catch (Exception e) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            return;
        }

        if (Session.getInstance().getFlicEnabled()) {
            FlicManagerPG.INSTANCE.setContext(this.getApplicationContext());
        }

        // A message passed in by the location service is kept in `messageString` for `readExtras`.
        if ((this.getIntent().getExtras() != null) && (this.getIntent().getExtras().getString("LocationServiceMessage") != null)) {
            messageString = this.getIntent().getExtras().getString("LocationServiceMessage");
        }

        // Registered on every pass that gets this far; `onDestroy` calls the matching unregister
        // method.
        registerTimeOverReceiver();

        activeFragmentId = -1;

        // Launches from the meeting notification open the meeting item, and all other launches
        // open the home item.
        if (getIntent().getBooleanExtra(FROM_NOTIFICATION, false)) {
            Log.d("TAGG", "select 1");
            selectItem(sideMenuAdapter.getMeetingIndex());
        } else {
            selectItem(sideMenuAdapter.getHomeIndex());
        }

        // Runs after the menu selection, so that a meeting created from the extras or an "arrived"
        // dialog appears on top of the chosen screen.
        readExtras(getIntent());

        this.setChangePhoneFromDrawerListener(this);

        // Each of these three steps runs at most once per session or ends early on its own
        // conditions, so all three are safe to call on every creation.
        setNewPasswordIfNeeded();
        sendShowConfirmDialog();
        getOrdersHistory();

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        registerReceiver(mLogoutReceiver, new IntentFilter("LOGOUT"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(mReachedDestinationReceiver, new IntentFilter(JOURNEY_REACHED_DESTINATION), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(mPromptJourneyReceiver, new IntentFilter("PROMPT_JOURNEY_RECEIVER"), Context.RECEIVER_NOT_EXPORTED);
        // Set only after all three receivers are registered. An early return above leaves it
        // false, so `onDestroy` does not unregister receivers that were never registered, which
        // would throw on the platform.
        receiversRegistered = true;
    }

    /** A tap on LocationService's "start a journey?" notification opens the journey planner. */
    class PromptJourneyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored while a journey is already running.
            if (!Session.isJourneyStart) {
                openJourneyFragment();
            }
        }
    }

    PromptJourneyReceiver mPromptJourneyReceiver = new PromptJourneyReceiver();
    private boolean receiversRegistered;

    class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The logout runs 500 ms later on a Handler created here. Registered receivers run on
            // the main thread, so the task is posted there.
            final boolean cancelMembership = intent.getBooleanExtra("cancelMembership", false);
            new Handler().postDelayed(() -> doLogout(cancelMembership), 500);
        }
    }

    LogoutReceiver mLogoutReceiver = new LogoutReceiver();

    @Override
    protected void callPermissions() {
        // Asks for every permission in `PermissionUtils.getAllPermissions()` at once; the answer
        // arrives in `onRequestPermissionsResult`.
        PermissionUtils.callPermissions(this, PermissionUtils.getAllPermissions());
    }

    ReachedDestinationReceiver mReachedDestinationReceiver = new ReachedDestinationReceiver();

    /**
     * Checks the subscription first. A subscription that expired before now sends the user to the
     * expired screen, and the order history is not fetched.
     */
    void getOrdersHistory() {
        if (Session.getInstance().getLoginResponse().getLoginData().getSubscriptionActiveUntil() != null && Session.getInstance().getLoginResponse().getLoginData().getSubscriptionActiveUntil().before(new Date())) {
            runOnUiThread(() -> {
                startActivity(new Intent(this, SubscriptionExpiredActivity.class));
            });
            return;
        }
        RegistrationManager rm = RegistrationManager_.getInstance_(this);
        rm.getOrdersHistory(new RegistrationManager.Callback() {
            @Override
            public void onSuccess() {
                OrdersHistoryJsonResponse.Order currentOrder = rm.getCurrentOrder();
                // `shown` is true for a Hollie build whose upgrade popup has not yet been shown
                // for this account; in that case the popup below is skipped.
                boolean shown = Utils.isHollie(ActionActivity.this) && !Session.wasShownForCurrentAccount;
                // The upgrade popup opens only when the current order has an original price of
                // exactly 0 and the user has not chosen "do not show again".
                if (currentOrder != null && currentOrder.originalPrice.doubleValue() == 0 && !SubscriptionRepository.INSTANCE.getDoNotShowAgain() && !shown) {
                    runOnUiThread(() -> {
                        startActivity(new Intent(ActionActivity.this, UpgradePopupActivity.class));
                    });
                }
            }

            // A failed order-history request is ignored, and the screen carries on without the
            // popup.
            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * The flag is set before `passwordUpdate` is read, so this check runs at most once per
     * session, even when no reset is needed.
     */
    private void setNewPasswordIfNeeded() {
        if (Session.getInstance().resetPasswordHintShow) {
            return;
        }
        Session.getInstance().resetPasswordHintShow = true;
        Integer passwordUpdate = Session.getInstance().getLoginResponse().getLoginData().passwordUpdate;
        // Null or 0 means the server is not asking for a new password. Any other value shows the
        // prompt.
        if (passwordUpdate == null || passwordUpdate == 0) {
            return;
        }
        // The message asks for a new PIN when the user logged in with a phone number, and for a
        // new password otherwise. OK opens the screen for updating login details.
        Dialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(getResources().getString(RegistrationManager_.getInstance_(this).isLoggedInWithPhone() ? R.string.reset_pin_prompt : R.string.reset_password_prompt))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), UpdateLoginDetailsActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    @Override
    public void onPasswordSet(String password) {
        MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        map.add("password", password);
        // A blocking call to the server. The new password is saved to local storage only when the
        // server confirms success, so a failed or null response leaves the stored password as it
        // was.
        DefaultJsonResponse response = apiAction.setPassword(map);
        if (response != null && response.isSuccess()) {
            Storage.getInstance(getApplicationContext()).setPass(password).save();

        }
    }

    void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }


    public void uploadProfilePhotoDialog() {
        UploadProfileDialog uploadProfileDialog = new UploadProfileDialog();
        uploadProfileDialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public void onJourneyCancel() {
        pinShown = true;
        if (Session.isJourneyMeetingRunning()) {
            showNewAreYouSafeDialog(6);
        } else {
            showNewAreYouSafeDialog(2);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs the same launch handling as `onCreate`, for intents that arrive while the activity
        // is already alive.
        hideCancelFragment();
        // A missing message extra leaves the previous `messageString` unchanged.
        if ((intent.getExtras() != null) && (intent.getExtras().getString("LocationServiceMessage") != null)) {
            messageString = intent.getExtras().getString("LocationServiceMessage");
        }

        activeFragmentId = -1;

        if (intent.getBooleanExtra(FROM_NOTIFICATION, false)) {
            Log.d("TAGG", "select 2");
            selectItem(sideMenuAdapter.getMeetingIndex());
        } else {
            selectItem(sideMenuAdapter.getHomeIndex());
        }

        readExtras(intent);
    }

    /**
     * Blocking network call: `execute()` waits for the server's reply. IO failures are dropped,
     * and only an explicit failure response is logged.
     */
    void doStopJourneyAction() {
        try {
            DefaultJsonResponse response = Common.INSTANCE.getRetrofitPGService().stopJourney().execute().body();
            if (response != null && !response.isSuccess()) {
                L.e("Stop journey error:" + response.flatError());
            }
        } catch (IOException ignored) {
        }
    }

    void doCancelJourneyAction() {
        try {
            DefaultJsonResponse response = Common.INSTANCE.getRetrofitPGService().cancelJourney().execute().body();
            // Both a successful body and a null body go to the else branch, so in either case the
            // confirmed journey-stop event is tracked.
            if (response != null && !response.isSuccess()) {
                L.e("Cancel journey error:" + response.flatError());
            } else {
                SA.INSTANCE.track(SA.Event.event_journey_stopped, new Properties()
                        .putValue(SA.Property.confirmed.getValue(), "true"));
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * With `cancelMembership` set, the method only asks the server to cancel the subscription and
     * stores the returned `delayedUntil`; the user stays logged in. Otherwise it runs a full
     * logout.
     */
    void doLogout(Boolean cancelMembership) {

        if (cancelMembership) {
            try {
                Response<CancelSubscriptionResponse> response = Common.INSTANCE.getRetrofitPGService().cancelSubscription().execute();
                if (response.isSuccessful()) {
                    // The body is read only for HTTP success. A server-side refusal is shown as an
                    // error dialog, and exceptions are dropped silently.
                    if (response.body().success) {
                        String delayedUntil = response.body().delayedUntil;
                        Session.getInstance().setSubscriptionDelayedUntil(delayedUntil);
                    } else {
                        showErrorDialog(response.body().flatError());
                    }
                }
            } catch (Exception e) {

            }
        } else {
            try {
                // The server logout is attempted, but a failure does not stop the local logout
                // that follows.
                Common.INSTANCE.getRetrofitPGService().doLogout(0).execute();
            } catch (Exception e) {

            }
            // Tells the Bluetooth LE service to log out as well, by starting it with the logout
            // action.
            Intent intent = new Intent(this, BluetoothLeService.class);
            intent.setAction("com.vsnmobil.vsnconnect.ACTION_LOGOUT");
            Utils.startForegroundService(getApplicationContext(), intent);

            // The local teardown runs on the UI thread. Autologin is switched off both in storage
            // and through `setAutologin`, active sessions are cancelled, location tracking stops,
            // and the process is killed 200 ms later so that the posted work can finish first.
            runOnUiThread(() -> {
                Session.REGULAR_LOGOUT = true;

                Storage storage = Storage.getInstance(this);
                storage.enableAutologin(false);

                cancelMeetingIfNeeded();
                cancelJourneyIfNeeded();
                stopLocationService();
                setAutologin(false);
                new Handler().postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 200);
            });
        }
    }

    /**
     * Extra flag sent to the location service by `stopAlarmTracking`.
     */
    static final String UPDATE_LOCATION_REQUEST = "UPDATE_LOCATION_REQUEST";


    @Override
    protected void onStart() {
        super.onStart();

        // Global settings are refreshed, then `setShouldUpdateGlobalSettings(false)` clears the
        // pending flag so the refresh is not repeated.
        updateGlobalAppSettings();

        onCrash();

        setShouldUpdateGlobalSettings(false);

        super.startLocationService();

        // Accelerometer tracking follows the shake-to-activate profile setting each time the
        // screen becomes visible. `onStop` always stops it.
        if (Session.PROFILE_SHAKE_TO_ACTIVATE) {
            startAccelerometerTracking(false);
        } else {
            stopAccelerometerTracking();
        }
        if (Session.isJourneyStart) {
            // `getRoutPointsFromGoogle` only runs the runnable it is given, so passing null here
            // has no effect.
            if (Session.googleDirectionsCoords.size() == 0) {
                getRoutPointsFromGoogle(null);
            }
        }
        // The mandown service runs only when the settings offer mandown and the user has enabled
        // it on this device.
        if (Mandown.hasMandownInSettings() && Storage.getInstance(this).getMandownEnabled()) {
            startMandownService();
        }

        getSupportActionBar();


    }

    private void checkPhoneNumber() {
        Intent intent = new Intent();
        intent.setClass(this, ConfirmNumberActivity_.class);
        startActivity(intent);
    }


    TextView checkPhoneMessage;

    boolean phoneCheck = false;
    boolean mandown = false;

    @Override
    public void onPhoneChoose(String phone) {
        // Only records that a phone was chosen; the number itself is not used.
        phoneCheck = true;
    }


    @Override
    public void onMeetingStartEvent(int hours, int minutes, boolean mandown, String notes) {
        showProgressDialog();
        sendCreateMeetingToServer(hours, minutes, mandown, notes);

        if (mandown) {
            stopMandownService();
        }
    }

    /**
     * Called when saved state is restored. With no cached route points it runs the callback
     * straight away, which clears the last fragment and returns to home; if points are cached,
     * nothing more happens.
     */
    public void restoreJourney() {
        Session.isJourneyStart = true;
        if (Session.isJourneyStart) {
            if (Session.googleDirectionsCoords.size() == 0) {
                getRoutPointsFromGoogle(new Runnable() {
                    @Override
                    public void run() {
                        mLastFragment = null;
                        goToHome();
                    }
                });
            }
        }
    }

    /**
     * Restarts the meeting timer service from a minute count alone, using the minutes overload of
     * `newTimerService`, and keeps the intent in `Session` so later updates can reuse it.
     */
    public void restoreMeeting(int minutes, boolean mandown, boolean isJourneyMeetingRunning_Journey) {
        this.mandown = mandown;
        Session.isJourneyMeetingRunning_Journey = isJourneyMeetingRunning_Journey;
        Session.meetingTimerService = MeetingTimerService.newTimerService(getApplicationContext(), minutes, mandown);
        Utils.startForegroundService(getApplicationContext(), Session.meetingTimerService);
        startMeetingFragment(minutes, mandown);
    }

    /**
     * Meeting length in seconds as first created; it is reported again in analytics when the timer
     * is extended.
     */
    int initialTime = 0;

    /**
     * Set while a PIN confirmation is expected and cleared when `onPinListener` runs.
     */
    public boolean pinShown = false;
    /**
     * Path of the camera output file, kept for `onActivityResult` when the camera returns no data.
     */
    String avatarFileName = null;


    void sendCreateMeetingToServer(int meetingHours, int meetingMinutes, boolean mandown, String notes) {
        // Converts the length to seconds for the server. For example, 1 h 30 min gives 1 * 60 + 30
        // = 90 minutes, so the timer is sent as 5400 and `initialTime` also becomes 5400.
        final int additionalTime = meetingHours * 60 + meetingMinutes;
        // Mandown is sent as "1" or "0"; the notes go as given.
        MultiValueMap<String, String> map = new LinkedMultiValueMap<String, String>() {{
            add("mandown", mandown ? "1" : "0");
            add("notes", notes);
            add("timer", String.valueOf(additionalTime * 60));
        }};

        // Blocking call to the server. The fields below are updated before the response is
        // checked, so they change even when creation fails.
        MeetingJsonResponse response = apiAction.createMeeting(map);
        this.mandown = mandown;
        initialTime = additionalTime * 60;
        Session.getInstance().meetingHours = meetingHours;
        Session.getInstance().meetingMinutes = meetingMinutes;
        hideProgressDialog();

        // A null response means no reply came back and produces a fixed error message; a failed
        // response shows the server's error.
        if (response == null) {
            showErrorDialog("Failed to create meeting!");
        } else if (!response.isSuccess()) {
            showErrorDialog(response.error.toString());
        } else if (response.isSuccess()) {
            // The created event is tracked only when the server returned a meeting id, but the
            // timer service and meeting screen start for any successful response.
            if (response.meetingId != null) {
                SA.INSTANCE.track(SA.Event.event_meeting_created,
                        new Properties()
                                .putValue(SA.Property.meeting_id.getValue(), response.meetingId)
                                .putValue(SA.Property.notes.getValue(), notes)
                                .putValue(SA.Property.man_down.getValue(), mandown)
                                .putValue(SA.Property.duration.getValue(), initialTime));
            }
            Session.meetingTimerService = MeetingTimerService.newTimerService(getApplicationContext(), meetingHours, meetingMinutes, mandown);
            Utils.startForegroundService(getApplicationContext(), Session.meetingTimerService);
            startMeetingFragment(meetingHours, meetingMinutes, mandown);
        } else if (response.message != null) {
            showErrorDialog(response.message);
        } else {
            showErrorDialog(getString(R.string.lost_data_connection));
        }
    }

    /**
     * Starts the stored timer intent again with a "mode" extra. `putExtra` changes the shared
     * `Session` intent, so the extra stays on it until the next update overwrites it.
     */
    public void updateTimerServiceMandown() {
        if (Session.isMeetingRunning && Session.meetingTimerService != null) {
            Session.meetingTimerService.putExtra("mode", "updateMandown");
            Utils.startForegroundService(getApplicationContext(), Session.meetingTimerService);
        }
    }

    @Override
    public void onTimerUpdate(int mins) {
        if (Session.isMeetingRunning && Session.meetingTimerService != null) {
            Session.meetingTimerService.putExtra("mode", "update");
            Session.meetingTimerService.putExtra("mins", mins);
            Utils.startForegroundService(getApplicationContext(), Session.meetingTimerService);
            SA.INSTANCE.track(SA.Event.event_meeting_created,
                    new Properties()
                            .putValue(SA.Property.man_down.getValue(), mandown)
                            .putValue(SA.Property.duration.getValue(), initialTime)
                            .putValue(SA.Property.additional_time.getValue(), (mins * 60)));
            updateTimer(String.valueOf(mins * 60));
        }
    }

    void updateTimer(final String newTimer) {
        // Sends the new timer value in seconds to the server and blocks until the reply.
        DefaultJsonResponse response = apiAction.updateMeeting(new LinkedMultiValueMap<String, String>() {
            {
                add("timer", String.valueOf(newTimer));
            }
        });
        // A null response is ignored here.
        if (response != null && !response.isSuccess()) {
            L.e("Failed to cancel meeting: " + response.flatError());
            showErrorDialog(response.flatError());
        }
    }

    void cancelMeetingAction() {
        // Pending notifications are cleared before the request and cleared again after success, in
        // case the request itself took a while.
        NotificationsManager.INSTANCE.cancelNotifications();
        DefaultJsonResponse response = apiAction.cancelMeeting();
        if (response != null && !response.isSuccess()) {
            L.e("Failed to cancel meeting: " + response.flatError());
            showErrorDialog(response.flatError());
        } else {
            NotificationsManager.INSTANCE.cancelNotifications();
            SA.INSTANCE.track(SA.Event.event_meeting_cancelled,
                    new Properties()
                            .putValue(SA.Property.confirmed.getValue(), "true"));
        }
    }

    @Override
    public void onBackPressed() {
        // An open right-hand drawer takes the back press before any navigation does.
        if (this.drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            this.drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
                // A PIN screen on top of the back stack is popped together with everything above
                // it, and the press is then used up.
                if (backEntry.getName().equalsIgnoreCase("PIN_FRAGMENT_TAG")) {
                    fm.popBackStack(backEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return;
                }
            }

            // The top back-stack name decides what happens. On "HomeFragment" the user is asked
            // whether they are safe, with mode 3; on the four main sections the app returns to
            // home.
            String activeFragmentTag = getSupportFragmentManager()
                    .getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1)
                    .getName();

            String previousActiveFragmentTag = "";

            try {
                // The entry below the top is read only when the top is not home. On a stack with a
                // single entry the index is -1 and the exception is ignored, which leaves the name
                // empty.
                if (!"HomeFragment".equals(activeFragmentTag))
                    previousActiveFragmentTag = getSupportFragmentManager()
                            .getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 2)
                            .getName();
            } catch (ArrayIndexOutOfBoundsException ignored) {
            }

            if ("HomeFragment".equals(activeFragmentTag)) {
                showNewAreYouSafeDialog(3);
            } else if ("MeetingFragment".equals(activeFragmentTag) ||
                    "meetingstart".equals(activeFragmentTag) ||
                    "ReportsFragment".equals(activeFragmentTag) ||
                    "JourneyFragment".equals(activeFragmentTag)) {
                selectItem(sideMenuAdapter.getHomeIndex());
            } else if (!"HomeFragment".equals(activeFragmentTag) && "HomeFragment".equals(previousActiveFragmentTag)) {
                selectItem(sideMenuAdapter.getHomeIndex());
            }
        }
    }

    void confirmNumber() {
        checkPhoneNumber();
    }


    /**
     * Runs once per session. It hides the old check-phone view and decides whether to show the
     * change-number prompt.
     */
    void sendShowConfirmDialog() {
        if (Session.changePhonePromptShown) return;
        Session.changePhonePromptShown = true;
        findViewById(R.id.check_phone).setVisibility(View.GONE);
        ChangePhoneNumberPromptView view = findViewById(R.id.changePhoneNumberView);
        // Without a login response there is no data to compare, so the crash handling runs
        // instead.
        if (Session.getInstance().getLoginResponse() == null) {
            onCrash();
            return;
        }

        final String android_id = Settings.Secure.getString(Session.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The prompt appears only for phone logins whose stored IMEI is present and differs from
        // this device's ANDROID_ID, and only when a country code is stored.
        if (RegistrationManager_.getInstance_(this).isLoggedInWithPhone() && !TextUtils.isEmpty(Session.getInstance().getLoginResponse().getLoginData().getImei()) && !Objects.equals(Session.getInstance().getLoginResponse().getLoginData().getImei(), android_id) && !Storage.getInstance(Session.context).getCountryCode2().isEmpty()) {
            view.setVisibility(View.VISIBLE);
            view.setOnChangeClickListener(v -> checkPhoneNumber());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Danger zones are fetched and the mandown mode is pushed to the timer service every time
        // the screen resumes.
        getDangerZones();
        updateTimerServiceMandown();

        // The permission flow runs once per resume cycle. Later code clears
        // `mAlreadyCalledOnResume` 500 ms after showing the denied dialog, so the next resume
        // checks again.
        if (!mAlreadyCalledOnResume) {
            if (!PermissionUtils.isPermissionsGranted(this, PermissionUtils.getAllPermissions())) {
                // When the user has ticked "don't ask again" and the full set was already
                // requested, the only thing left is to explain and send them to settings.
                if (Storage.getInstance(this).getDontShowAgainPermissionChecked() && mCalledAllPermissions) {
                    showPermissionDeniedDialog(R.string.alert_permission_text);
                    new Handler().postDelayed(() -> mAlreadyCalledOnResume = false, 500);
                } else {
                    // The first attempt explains and requests just the first missing permission.
                    // Later attempts request the whole set at once.
                    if (!mCalledAllPermissions) {
                        final List<String> permissionsNeeded = PermissionUtils.getListPermissionsNeeded();
                        PermissionUtils.presentPromptForThePermission(ActionActivity.this, permissionsNeeded.get(0), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(ActionActivity.this, new String[]{permissionsNeeded.get(0)}, PermissionUtils.MULTIPLE_PERMISSIONS);
                            }
                        });
                    } else {
                        callPermissions();
                    }
                    mCalledAllPermissions = true;
                }
            }
            mAlreadyCalledOnResume = true;
        }

        // State is restored only once. The rating screen opens on exactly the fourth login, when
        // the app mask is off and no alert was restored.
        if (!StateManager.INSTANCE.isStateRestored()) {
            StateManager.INSTANCE.restoreState(this);
            if (TutorialManager.INSTANCE.getLoginCounter() == 4 && !AppAppearanceManager.INSTANCE.isMaskEnabled() && !StateManager.INSTANCE.isRestoredAlert()) {
                startActivity(new Intent(this, RateActivity.class));
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        stopAccelerometerTracking();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer receiver is always unregistered. The three broadcast receivers are
        // unregistered only if `onCreate` got as far as registering them.
        unregisterTimerOverReceiver();
        if (receiversRegistered) {
            unregisterReceiver(mLogoutReceiver);
            unregisterReceiver(mReachedDestinationReceiver);
            unregisterReceiver(mPromptJourneyReceiver);
        }
    }

    /**
     * Blocking fetch that also parses the coordinates. A failure, including a null response, is
     * caught and logged, and the app carries on.
     */
    void getDangerZones() {
        try {
            Session.dangerZonesResponseJson = apiAction.getDangerZones();
            Session.dangerZonesResponseJson.parseCoords();
        } catch (Exception e) {
            Log.d(TAG, "getDangerZones: " + e.getMessage());
        }
    }

    /**
     * Only runs the given runnable, at once and on the calling thread; a null argument does
     * nothing.
     */
    void getRoutPointsFromGoogle(Runnable runnable) {
        if(runnable != null) runnable.run();
    }

    /**
     * Uploads the avatar as a multipart map and blocks until the reply. On success the new URL is
     * written into the session's login data.
     */
    void updateAvatar(MultiValueMap<String, Object> files) {
        AvatarResponse avatarResponse = apiAction.uploadNewAvatar(files);
        if (avatarResponse != null && avatarResponse.isSuccess()) {
            // A URL that starts with a slash gets the "http:" scheme put in front, so a
            // protocol-relative address from the server becomes absolute.
            if (avatarResponse.url.startsWith("/")) {
                avatarResponse.url = "http:" + avatarResponse.url;
            }
            
            LoginResponse loginResponse = Session.getInstance().getLoginResponse();
            loginResponse.getLoginData().setAvatar(avatarResponse.url);
            Session.getInstance().setLoginResponse(loginResponse);

            saveNewAvatarImage(avatarResponse.url);
        }
    }

    void saveNewAvatarImage(String imagePath) {
    }

    @Override
    public void avatarChose(Intent data) {

        if (data != null && data.getExtras() != null) {
            Bitmap bitmap = data.getExtras().getParcelable("data");

            if (bitmap == null) {
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Crop.getOutput(data));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The bitmap is written to storage and the resulting path goes into the upload flow.
            String filename = Utils.saveBitmapSdCard(bitmap, this);
            prepareAvatar(filename);
        }
    }

    void prepareAvatar(String path) {
        File localFile = new File(path);
        MultiValueMap<String, Object> files = new LinkedMultiValueMap<>();
        // The file goes under the multipart field name "file", which is what `uploadNewAvatar`
        // sends.
        files.add("file", new FileSystemResource(localFile));
        updateAvatar(files);
    }


    /**
     * Short form without the notification flag.
     */
    public static Intent newIntent(Context context, boolean stopJourney, boolean stopMeeting, boolean updateEvent) {
        return newIntent(context, stopJourney, stopMeeting, updateEvent, false);
    }

    public static Intent newIntent(Context context, boolean stopJourney, boolean stopMeeting, boolean updateEvent, boolean fromNotification) {
        Intent intent = new Intent();
        // Targets `ActionActivity_`, not this class, and always writes the three booleans so that
        // readers get explicit values.
        intent.setClass(context, ActionActivity_.class);
        intent.putExtra(STOP_MEETING, stopMeeting);
        intent.putExtra(STOP_JOURNEY, stopJourney);
        intent.putExtra(UPDATE_EVENT, updateEvent);
        // `FROM_NOTIFICATION` is added only when true; readers default it to false.
        if (fromNotification) {
            intent.putExtra(ActionActivity.FROM_NOTIFICATION, true);
        }
        return intent;
    }

    @Override
    public void onUserAnswer(boolean answer, int mode) {
        if (answer) {

            switch (mode) {
                case 1:
                case 2:
                    pinShown = true;
                    showNewPinCodeFragment(mode);
                    break;

                case 6:
                    pinShown = true;
                    showNewPinCodeFragment(mode);
                    break;

                case 3:
                    pinShown = true;
                    showNewPinCodeFragment(5);
                    break;

                // A yes to mode 21 ends the journey without a PIN. If a meeting was attached, the
                // user is asked about cancelling its time first, and then both states are cleared
                // locally.
                case 21:
                    if (Session.isJourneyMeetingRunning()) {
                        CancelMeetingTimeDialog cancelMeetingTimeDialog = new CancelMeetingTimeDialog();
                        cancelMeetingTimeDialog.show(getSupportFragmentManager(), "");
                    }

                    Session.clearJourneyStatus();
                    Session.clearJourneyMeeting();
                    activeFragmentId = -1;
                    // Both paths that lead to mode 21 (readExtras and the reached-destination
                    // receiver) assign journeyNotRespondedTimer, but a dialog restored after the
                    // activity is recreated answers while the field is still null.
                    if (journeyNotRespondedTimer != null) {
                        journeyNotRespondedTimer.cancel();
                        journeyNotRespondedTimer = null;
                    }
                    selectItem(sideMenuAdapter.getHomeIndex());
                    stopAlarmTracking();
                    break;
            }

        } else {
            // A no to mode 21 offers to start an alert instead.
            if (21 == mode) {
                showStartAlertDialog();
            }
        }
    }


    @Override
    public void onPinListener(boolean isDuress, boolean isTestAlert, int mode) {
        pinShown = false;
        if (isDuress) {
            cancelMeetingIfNeeded();
            cancelJourneyIfNeeded();
            Intent intent = new Intent();
            intent.putExtra("ALARM", true);
            intent.setClass(this, SplashSlideshowActivity.class);
            startActivity(intent);
            Session.REGULAR_LOGOUT = true;

        } else {
            // Mode 5 comes from the home back press (mode 3 answered yes) and logs out.
            if (mode == 5) {
                doLogout(false);
            }
            // Mode 3 cancels any meeting and journey and then closes this screen.
            if (mode == 3) {
                cancelMeetingIfNeeded();
                cancelJourneyIfNeeded();
                finish();
            }
            // Mode 6 ends both the meeting and the journey on the server and locally, then returns
            // to home.
            if (mode == 6) {
                mLastFragment = null;
                cancelMeetingIfNeeded();
                doCancelJourneyAction();
                Session.clearJourneyStatus();
                stopAlarmTracking();
                Session.clearJourneyMeeting();
                selectItem(sideMenuAdapter.getHomeIndex());
            }
            // Mode 2 ends only the journey.
            if (mode == 2) {
                mLastFragment = null;
                doCancelJourneyAction();
                Session.clearJourneyStatus();
                selectItem(sideMenuAdapter.getHomeIndex());
                stopAlarmTracking();
            }
            // Mode 1 cancels the meeting only when the network is up. Offline, the meeting stays
            // running and the screen stays where it is.
            if (mode == 1) {
                mLastFragment = null;
                if (isNetworkAvailable()) {
                    cancelMeetingIfNeeded();
                    selectItem(sideMenuAdapter.getHomeIndex());
                }
            }
            // Same local teardown as a yes to mode 21 in `onUserAnswer`, with the last fragment
            // also cleared.
            if (mode == 21) {

                if (Session.isJourneyMeetingRunning()) {
                    CancelMeetingTimeDialog cancelMeetingTimeDialog = new CancelMeetingTimeDialog();
                    cancelMeetingTimeDialog.show(getSupportFragmentManager(), "");
                }

                Session.clearJourneyStatus();
                Session.clearJourneyMeeting();
                activeFragmentId = -1;
                if (journeyNotRespondedTimer != null) {
                    journeyNotRespondedTimer.cancel();
                    journeyNotRespondedTimer = null;
                }
                mLastFragment = null;
                selectItem(sideMenuAdapter.getHomeIndex());
                stopAlarmTracking();
            }
        }
    }

    /**
     * Sends the location service an update-location request so it can adjust its tracking after a
     * journey or alarm state changes.
     */
    private void stopAlarmTracking(){
        Intent intent = new Intent(this, LocationService_.class);
        intent.putExtra(UPDATE_LOCATION_REQUEST, true);
        Utils.startForegroundService(getApplicationContext(), intent);
    }

    @Override
    public void avatarIsReady(boolean isReady) {

    }

    /**
     * Does nothing unless a meeting is running. The timer service is stopped first, the standalone
     * mandown service is started again if the user has it enabled, and the server cancel follows.
     */
    public void cancelMeetingIfNeeded() {
        if (Session.isMeetingRunning) {

            if (Session.meetingTimerService != null) {
                stopService(Session.meetingTimerService);
                if (Mandown.hasMandownInSettings() && Storage.getInstance(this).getMandownEnabled()) {
                    startMandownService();
                }
            }

            cancelMeetingAction();
            // The status is cleared and a new event ID issued even when the server cancel failed,
            // so the app always leaves the meeting.
            Session.clearMeetingStatus();
            Session.updateEventID();
        }
    }

    public void cancelJourneyIfNeeded() {
        if (Session.isJourneyStart) {
            doCancelJourneyAction();
            Session.clearJourneyStatus();
            // Restarts the location service with the stop-journey flag set to true once the local
            // journey state is cleared.
            startLocationServiceWithStopJourney(true);
            Session.updateEventID();
        }
    }

    @Override
    public void startAlert(boolean isAlarm) {
        if (journeyNotRespondedTimer != null) {
            journeyNotRespondedTimer.cancel();
            journeyNotRespondedTimer = null;
        }
        cancelJourneyIfNeeded();
        cancelMeetingIfNeeded();
        // `isAlarm` false only returns to home, after the same cancellations.
        if (isAlarm) {
            Utils.startAlert(getApplicationContext());
        } else {
            selectItem(sideMenuAdapter.getHomeIndex());
        }
    }

    public void restoreAlert() {

    }

    private void showStartAlertDialog() {
        StartAlertFragment add = StartAlertFragment.newInstance();
        add.show(getSupportFragmentManager(), "");
    }

    private void readExtras(Intent intent) {
        // Runs only when the location service reported "arrived". It stops the journey, clears
        // every notification and asks the safety question with mode 21.
        if (!(messageString == null) && messageString.equals("arrived")) {
            doStopJourneyAction();
            messageString = "";
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a notification service the method returns here, skipping the timer and the
            // meeting extras below.
            if (notificationManager == null) return;
            notificationManager.cancelAll();
            showNewAreYouSafeDialog(21);
            // Any earlier timer is cancelled so that only one escalation is pending.
            if (journeyNotRespondedTimer != null) {
                journeyNotRespondedTimer.cancel();
            }
            // Unlike the receiver's timer, this one repeats. The first run is after 300000 ms
            // (five minutes) and runs repeat every five minutes until `startAlert` or mode 21
            // cancels the timer.
            journeyNotRespondedTimer = new Timer();
            journeyNotRespondedTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Fragment dialog = getSupportFragmentManager().findFragmentByTag("NewAreYouSafeNowDialog");
                    if (dialog != null){
                        ((DialogFragment)dialog).dismissAllowingStateLoss();
                    }
                    startAlert(true);
                }
            }, 5 * 60 * 1000, 5 * 60 * 1000);
        }

        if (intent.getExtras() != null) {
            // A launch carrying "meetingExtra" creates a meeting straight away. Missing numeric
            // extras read as 0 and missing notes as null.
            boolean meetingExtra = intent.getExtras().getBoolean("meetingExtra", false);
            if (meetingExtra) {
                // The meeting values and the flag both come from the intent passed in.
                Bundle extras = intent.getExtras();
                if (extras == null) return;
                sendCreateMeetingToServer(
                        extras.getInt("meetingExtraTimeHours")
                        , extras.getInt("meetingExtraTimeMinutes")
                        , extras.getBoolean("meetingExtraMandown")
                        , extras.getString("meetingExtraNotes")
                );
            }
        }
    }


    public void pickAvatar() {
        // Starts the Crop library's image picker; the result comes back through the activity
        // result.
        Crop.pickImage(this);
    }

    /**
     * Passes a picker result to a pending WebView file chooser. The callback gets either the
     * parsed URIs or null on cancel, and is then cleared so each chooser request is answered only
     * once.
     */
    void onAvatarChoose(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (VideoWebView.uploadMessage == null) return;
            VideoWebView.uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            VideoWebView.uploadMessage = null;
        } else if (VideoWebView.uploadMessage != null) {
            VideoWebView.uploadMessage.onReceiveValue(null);
            VideoWebView.uploadMessage = null;
        }
    }

    /**
     * Crops a picked image to a square in the cache file "cropped". Each crop overwrites that
     * file.
     */
    void onPicChoose(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
            Crop.of(data.getData(), destination).asSquare().start(this);
        }
    }

    void cropResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // The crop result goes only to the `HomeFragment` found by tag; if home is not
            // attached, the result is dropped.
            HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("HomeFragment");
            if (fragment != null) {
                fragment.cropResult(data);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A camera that writes to `EXTRA_OUTPUT` may return no data, so the source falls back to
        // the path saved in `startPhotoIntent`.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
            Uri source = null;
            if (data != null && data.getData() != null) {
                source = (data.getData());
            } else if (avatarFileName != null) {
                source =  Uri.fromFile(new File(avatarFileName));
            }

            // Capture results are always sent to a square crop into the same "cropped" cache file.
            Crop.of(source, destination).asSquare().start(this);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick() {
        pickAvatar();
    }

    @Override
    public void upload(UploadProfilePhotoListener.UploadPhotoType uploadPhotoType) {
        if (uploadPhotoType == null) return;
        switch (uploadPhotoType) {
            case CAMERA: {
                if (PermissionUtils.isPermissionsGranted(this, new String[]{Manifest.permission.CAMERA})) {
                    startPhotoIntent();
                } else {
                    PermissionUtils.callPermissions(this, new String[]{Manifest.permission.CAMERA});
                }
            }
            break;
            case GALLERY: {
                pickAvatar();
            }
            break;
        }
    }

    private void startPhotoIntent() {
        // Installing an empty VM policy clears StrictMode's check on exposing file URIs. Without
        // it, putting a file Uri into the camera intent throws on newer platforms.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File tempDir = Environment.getExternalStorageDirectory();
        // The capture goes to "avatar_src" in a per-package folder under external storage. The
        // folder is created on demand, and each capture overwrites the same file.
        tempDir = new File(tempDir.getAbsolutePath() + "/avatar/" + getPackageName());
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        File file = new File(tempDir, "avatar_src");
        Uri tempFileUri = Uri.fromFile(file);
        avatarFileName = tempFileUri.getPath();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every waiting callback is told and the list is emptied before the grant results are
        // read, whatever they turn out to be.
        for (OnPermissionsCallback onPermissionsCallback : permissionsCallbacks) {
            onPermissionsCallback.permissionsHandled();
        }
        permissionsCallbacks.clear();
        // When the first permission was granted and others are still missing, the next one is
        // explained and requested on its own, so missing permissions are asked for one at a time.
        // The early return skips the superclass handler.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            PermissionUtils.isAllPermissionGranted(this);

            final List<String> permissionsNeeded = PermissionUtils.getListPermissionsNeeded();
            if (permissionsNeeded.size() > 0) {
                PermissionUtils.presentPromptForThePermission(ActionActivity.this, permissionsNeeded.get(0), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(ActionActivity.this, new String[]{permissionsNeeded.get(0)}, PermissionUtils.MULTIPLE_PERMISSIONS);
                    }
                });
                return;
            }
        }
        if (requestCode == PermissionUtils.MULTIPLE_PERMISSIONS) {
            if (!PermissionUtils.isPermissionsGranted(this, PermissionUtils.getAllPermissions())) {
                // A missing permission whose rationale may no longer be shown is taken to mean
                // "don't ask again", and that is stored.
                for (String permissionsNeeded : PermissionUtils.getListPermissionsNeeded()) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsNeeded)) {
                        Storage.getInstance(this).setDontShowAgainPermissionChecked(true);
                    }
                }
                // Without that flag the whole set is requested again. With it, the denied dialog
                // is shown and `mAlreadyCalledOnResume` is reset after 500 ms so the next resume
                // checks again.
                if (!Storage.getInstance(this).getDontShowAgainPermissionChecked()) {
                    callPermissions();
                } else {
                    showPermissionDeniedDialog(R.string.alert_permission_text);
                    new Handler().postDelayed(() -> mAlreadyCalledOnResume = false, 500);
                }
            } else {
                // Once everything is granted, the camera, microphone and Bluetooth grants are
                // reported as analytics traits. Bluetooth counts only when both of its permissions
                // are held.
                Traits traits = new Traits();
                if (PermissionUtils.isPermissionsGranted(this, new String[]{Manifest.permission.CAMERA})) {
                    traits.putValue(SA.IdentifyField.camera_allowed.getValue(), true);
                }
                if (PermissionUtils.isPermissionsGranted(this, new String[]{Manifest.permission.RECORD_AUDIO})) {
                    traits.putValue(SA.IdentifyField.microphone_allowed.getValue(), true);
                }
                if (PermissionUtils.isPermissionsGranted(this, new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN})) {
                    traits.putValue(SA.IdentifyField.bluetooth_allowed.getValue(), true);
                }
                SA.INSTANCE.identify(traits);
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
