/*
 * Runs the alert-raised screen on a map while an alarm is active, showing a shake-progress wheel,
 * an optional chat button and a call-emergency-services button. A broadcast receiver and two
 * java.util.Timer tasks share isShake and endTime across threads to fill the wheel while shake
 * events keep arriving and wind it back once they stop. The user leaves the alert through the back
 * key, which opens the are-you-safe dialog, then onUserAnswer and PIN entry, and finally
 * onPinListener, which either just closes the screen, cancels the alert and returns to tracking,
 * or hands off to the alarm flow. Each exit goes through finish, which removes the fragment,
 * restarts accelerometer tracking and stops recording. afterViews and onPinListener rely on
 * parentActivity, which onCreate builds, and on view fields bound before afterViews runs.
 */
package com.mm.neopanicguard.neopg.activity;

import com.mm.neopanicguard.neopg.registrationv2.SplashSlideshowActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.delorme.inreachapp.service.InReachManagerPG;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterface;
import com.mm.neopanicguard.neopg.activity.common_alert.ActivityInterfaceImpl;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.BaseMapFragment;
import com.mm.neopanicguard.neopg.fragment.dialogs.NewAreYouSafeNowDialog;
import com.mm.neopanicguard.neopg.fragment.dialogs.NewPinCodeFragment;
import com.mm.neopanicguard.neopg.registrationv2.state.StateManager;
import com.mm.neopanicguard.neopg.service.MeetingTimerService;
import com.mm.neopanicguard.neopg.util.PermissionUtils;
import com.mm.neopanicguard.neopg.util.SA;
import com.mm.neopanicguard.neopg.util.Utils;
import com.mm.neopanicguard.neopg.video.CameraManager;
import com.mm.neopanicguard.neopg.view.ProgressWheelWithAlarm;
import com.twilio.chat.demo.BasicChatClient;
import com.twilio.chat.demo.activities.MessageActivity;
import com.twilio.conversations.Conversation;
import com.twilio.conversations.ConversationListener;
import com.twilio.conversations.Message;
import com.twilio.conversations.Participant;
import com.vsnmobil.vsnconnect.service.BluetoothLeService;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class BaseAlertFragment extends BaseMapFragment implements NewAreYouSafeNowDialog.OnUserAnswerListener, NewPinCodeFragment.OnPinEnterListener{

    private static final String TAG = "BaseAlertFragment";
    /**
     * Static, so every instance shares it: onPause sets it to true, and onResume sets it to false
     * only when the profile has no alarm.
     */
    public static boolean TRACK_SHAKE_SERVICE = true;
    boolean redial = true;
    /**
     * Taken from Session.MANDOWN_FLAG when the object is built; onViewCreated replaces it with the
     * "mandown" argument after it has already been used to pick the trigger type.
     */
    boolean mandown = Session.MANDOWN_FLAG;
    boolean fromReceiver = false;
    boolean fromNotification = false;
    CameraManager cameraManager;

    protected ActivityInterface parentActivity;

    public BaseAlertFragment() {
    }

    //Shake test
    long endTime = 0;
    /**
     * Each broadcast stamps endTime. The first event while not shaking hides the profile name,
     * shows the progress layout and starts the fill timer; later events only refresh endTime,
     * which the timer compares against.
     */
    protected BroadcastReceiver mShakeEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            endTime = Calendar.getInstance().getTimeInMillis();
            if (!isShake) {
                profileNameTextView.setText(Session.PROFILE_CURRENT);
                profileNameTextView.setVisibility(View.INVISIBLE);
                progressLayout.setVisibility(View.VISIBLE);
                isShake = true;
                endTime = Calendar.getInstance().getTimeInMillis();
                startTimer();
            }
            if (Calendar.getInstance().getTimeInMillis() - endTime > 400) {
                isShake = false;
                progressLayout.setVisibility(View.GONE);
            }
        }
    };

    RelativeLayout progressLayout;

    ProgressWheelWithAlarm shakeProgressWheel;

    TextView profileNameTextView;

    View chatButtonRoot;

    ImageView chatButton;

    boolean isShake = false;

    /**
     * Sets the tick period so that 360 ticks take PROFILE_SHAKE_LENGTH seconds; for a length of 9
     * that is 1000*9/360 = 25 ms per tick, and integer division makes a length of 1 give 2 ms. A
     * length of 0 gives a period of 0, which Timer.schedule rejects with IllegalArgumentException.
     */
    protected void startTimer() {
        int updateTime = 1000 * Session.PROFILE_SHAKE_LENGTH / 360;
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, and the null check covers ticks that arrive after
                // onDestroyView has cleared the view fields.
                if (shakeProgressWheel!=null) {
                    shakeProgressWheel.incrementProgress();
                }
                // Once shaking has stopped, this timer hands the wheel to revertProgress and
                // cancels itself, so only one of the two timers drives the wheel at a time.
                if (!isShake) {
                    revertProgress();
                    t.cancel();
                }
                // A gap of more than 400 ms since the last shake event ends the shake; the next
                // tick then starts the revert.
                if (Calendar.getInstance().getTimeInMillis() - endTime > 400) {
                    isShake = false;
                }
            }
        }, updateTime, updateTime);
    }


    protected void hideProgressWheel() {
        if(progressLayout!=null) {
            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by every revertProgress timer and reset to 0 and 10 whenever a revert ends or shaking
     * resumes, so each revert starts slowly.
     */
    private int acceleration = 0;
    private int stepsToIncress = 10;

    // Winds the shake progress back, speeding up every 10 steps until the wheel is empty or shaking resumes
    protected void revertProgress() {
        // Starts 400 ms after the fill stops and ticks every 10 ms. The counter runs from 10 down
        // to 0 and the next tick raises acceleration by one, so the step grows once every 11
        // ticks, about every 110 ms.
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                if(shakeProgressWheel!=null) {
                    // A true result is taken to mean the wheel is empty: the layout is hidden, the
                    // timer is cancelled and the counters are reset.
                    boolean isRevert = shakeProgressWheel.decrementProgress(acceleration);
                    if (isRevert) {
                        hideProgressWheel();
                        t.cancel();
                        acceleration = 0;
                        stepsToIncress = 10;
                    }
                } else {
                    t.cancel();
                }

                // Shaking has resumed and the receiver has already started a new fill timer, so
                // this revert stops and leaves the wheel where it is.
                if (isShake) {
                    acceleration = 0;
                    stepsToIncress = 10;
                    t.cancel();
                }
                if (stepsToIncress > 0) {
                    stepsToIncress--;
                } else {
                    acceleration++;
                    stepsToIncress = 10;
                }

            }
        }, 400, 10);
    }

    /**
     * A single retry budget shared by loginToChat and openChat; only a successful openChat resets
     * it, so failures in either count against the same limit of 10.
     */
    int numRequestsToStartChat = 0;

    /**
     * Disables the chat button until a login outcome arrives. On error it posts another
     * loginToChat through normal dispatch, so an override's threading also applies to retries, and
     * it re-enables the button once the budget is spent.
     */
    void loginToChat() {
        if (chatButton==null)
            return;

        requireActivity().runOnUiThread(()->{
            chatButton.setEnabled(false);
        });
        Session.unwrappedContext.basicClient.login(false, new BasicChatClient.LoginListener() {
            @Override
            public void onLoginStarted() {
            }

            @Override
            public void onLoginFinished() {
                // requireActivity throws IllegalStateException once the fragment is detached;
                // catching it makes late login callbacks after the screen has closed do nothing.
                try {
                    requireActivity().runOnUiThread(() -> {
                        chatButton.setEnabled(true);
                    });
                } catch (Exception ignored) {}
            }

            @Override
            public void onLoginError(String errorMessage) {
                try {
                    requireActivity().runOnUiThread(() -> {
                        // The comparison uses the value before the increment, so counts 0 through
                        // 9 retry, giving 10 retries before giving up.
                        if (numRequestsToStartChat++ < 10) {
                            Handler h = new Handler();
                            h.post(() -> {
                                loginToChat();
                            });
                        } else {
                            chatButton.setEnabled(true);
                        }
                    });
                } catch (IllegalStateException ignored) {}
            }

            @Override
            public void onLogoutFinished() {
            }
        });
    }

    /**
     * On success it resets the retry budget, hides the progress dialog that onOpenChat showed and
     * opens MessageActivity. On error it retries through onOpenChat, which shows the dialog again
     * and resets the chat icon.
     */
    void openChat() {
        Session.unwrappedContext.basicClient.login(false, new BasicChatClient.LoginListener() {
            @Override
            public void onLoginStarted() {
            }

            @Override
            public void onLoginFinished() {
                try {
                    requireActivity().runOnUiThread(()->{
                        numRequestsToStartChat = 0;
                        parentActivity.hideProgressDialog();
                        startActivity(new Intent(requireActivity(), MessageActivity.class));
                    });
                } catch (IllegalStateException ignored) {}

            }

            @Override
            public void onLoginError(String errorMessage) {
                try {
                    requireActivity().runOnUiThread(()->{
                        if (numRequestsToStartChat++ < 10) {
                            Handler h = new Handler();
                            h.post(()->{
                                onOpenChat();
                            });
                        } else {
                            parentActivity.hideProgressDialog();
                        }
                    });
                } catch (IllegalStateException ignored) {}
            }

            @Override
            public void onLogoutFinished() {
            }
        });
    }

    /**
     * Resets the icon to its inactive image, clearing the unread marker that the message listener
     * in afterViews sets.
     */
    void onOpenChat() {
        chatButton.setImageResource(R.drawable.ic_chat_icon_white);
        parentActivity.showProgressDialog();
        openChat();
    }

    /**
     * Called from both finish and onDestroy, so it can run twice for one screen; the camera is
     * released only after recording has stopped.
     */
    void stopRecording() {
        if (cameraManager!=null) {
            cameraManager.stopRecording();
            cameraManager.releaseCamera();
        }
    }

    /**
     * Expects view fields and getView() to be available, because it reads chatButtonRoot and
     * searches the view tree. It records the screen, shows the chat button according to settings,
     * relabels the call button and, when chat is enabled, installs a message listener and starts
     * logging in.
     */
    void afterViews() {
        SA.INSTANCE.screen(SA.Screen.alertRaised);
        boolean isChatEnabled = Session.getInstance().getSettingsData().chatEnabled;
        if (isChatEnabled)
            chatButtonRoot.setVisibility(View.VISIBLE);
        else
            chatButtonRoot.setVisibility(View.GONE);
        View view = getView().findViewById(R.id.tv_call_999);
        if (view != null) {
            ((TextView) view).setText(R.string.call_emergency_services);
        }
        if (isChatEnabled) {
            Session.unwrappedContext.basicClient.setChannelListener(new ConversationListener() {
                @Override
                public void onMessageAdded(Message message) {
                    // Messages whose sender identity matches the client's own identity are
                    // ignored, so only messages from others light up the chat icon.
                    if (!message.getParticipant().getIdentity().equals(Session.unwrappedContext.basicClient.getChatClient().getMyIdentity())) {
                        if (chatButton != null) {
                            chatButton.setImageResource(R.drawable.ic_chat_icon_white_active);
                        }
                    }
                }

                @Override
                public void onMessageUpdated(Message message, Message.UpdateReason updateReason) {

                }

                @Override
                public void onMessageDeleted(Message message) {

                }

                @Override
                public void onParticipantAdded(Participant participant) {

                }

                @Override
                public void onParticipantUpdated(Participant participant, Participant.UpdateReason updateReason) {

                }

                @Override
                public void onParticipantDeleted(Participant participant) {

                }

                @Override
                public void onTypingStarted(Conversation conversation, Participant participant) {

                }

                @Override
                public void onTypingEnded(Conversation conversation, Participant participant) {

                }

                @Override
                public void onSynchronizationChanged(Conversation conversation) {

                }
            });
            loginToChat();
        }


        // Unless the screen came from the receiver path, redial is turned back on and the stored
        // redial count is reset to 1.
        if (fromReceiver) {
            Log.d(TAG, "fromReceiver");
        } else {
            redial = true;
            Storage.getInstance(getContext()).setRedialCount(1);
        }
        // Without a profile alarm, accelerometer tracking is paused for the lifetime of this
        // screen; finish restarts it.
        if (!Session.PROFILE_ALARM) {
            parentActivity.stopAccelerometerTracking();
        }

        if (((AppCompatActivity) requireActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) requireActivity()).getSupportActionBar().hide();
        }
    }

    public void finish() {
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state, for example when finish is called from onCreate or onResume.
        requireActivity().getSupportFragmentManager().beginTransaction().remove(BaseAlertFragment.this).commitAllowingStateLoss();
        parentActivity.startAccelerometerTracking(false);
        if (requireActivity() instanceof MainActivity) {
            // The activity is captured before the delay because requireActivity would throw once
            // the fragment has been detached.
            final MainActivity mainActivity = (MainActivity) requireActivity();
            new Handler().postDelayed(() -> {
                mainActivity.tryToUpdateUIMeetingJourney();
            }, 1000);
        }
        stopRecording();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Every other method reaches the activity through parentActivity, so it must be built here
        // before any of them run.
        parentActivity = new ActivityInterfaceImpl((AppCompatActivity) requireActivity(), Utils.locationService);
        if (Session.appState == Storage.AppState.TRACK && fromNotification) {
            startActivity(ActionActivity.newIntent(requireActivity().getApplicationContext(),
                    false, false, true));
            finish();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The back key opens the are-you-safe dialog instead of leaving, so the alert can only be
        // closed through the answer and PIN path.
        getView().setOnKeyListener((v, i, event) -> {
            if (i == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
                return true;
            }
            return false;
        });
        parentActivity.initPulse();
        Session.clearJourneyStatus();
        Session.clearMeetingStatus();
        if(getArguments() != null){
            // With no argument the trigger type defaults to -1, and no event is sent. An event is
            // sent only for a positive type on an alert that is not being restored; the man-down
            // type overrides the argument.
            int triggerType = getArguments().getInt("TRIGGER_TYPE",-1);
            if(triggerType > 0 && !StateManager.INSTANCE.isRestoredAlert())
                Utils.sendEvent(parentActivity.getApiAction(), Session.appState, mandown ? Storage.TriggerType.Mandown.value : triggerType);
            // The restored flag is cleared here, so only the first view after a restore skips
            // sending the trigger event.
            StateManager.INSTANCE.setRestoredAlert(false);
            mandown = getArguments().getBoolean("mandown", Session.MANDOWN_FLAG);
        }
        if (fromNotification) {
            Utils.startVideoRecording(getContext());
        }
    }

    protected void onBackPressed(){
        parentActivity.showNewAreYouSafeDialog(0, this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        TRACK_SHAKE_SERVICE = true;
        // The receiver is set to null in onResume when the profile has no alarm, and in that case
        // it was never registered, so the null check prevents an unregister call for it.
        if (mShakeEventReceiver!=null) {
            requireActivity().unregisterReceiver(mShakeEventReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!Session.PROFILE_ALARM)
            TRACK_SHAKE_SERVICE = false;

        if (Session.PROFILE_ALARM) {
            // The receiver is registered only while resumed and only for profiles with an alarm;
            // onPause unregisters it.
            requireActivity().registerReceiver(mShakeEventReceiver, new IntentFilter("com.mm.dalbedor.SHAKE_EVENT"));
        } else {
            mShakeEventReceiver = null;
        }

        // An app state of DANGER_ALARM closes this screen as soon as it resumes.
        if (Session.appState == Storage.AppState.DANGER_ALARM) {
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The pulse is stopped only when the app is back in TRACK state, so it keeps running while
        // an alert is still active.
        if (Session.appState == Storage.AppState.TRACK) {
            parentActivity.stopPulse();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        parentActivity.stopAccelerometerTracking();
        redial = false;
        stopRecording();
    }

    void onCall999() {
        // Without the CALL_PHONE permission it only asks for it, and the user has to tap again to
        // place the call; the number comes from the settings field stateEmergencyService.
        if(PermissionUtils.isPermissionsGranted(requireActivity(), new String[]{"android.permission.CALL_PHONE"})) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Session.getInstance().getSettingsData().stateEmergencyService));
            startActivity(intent);
        }else
            PermissionUtils.callPermissions(requireActivity(), new String[]{"android.permission.CALL_PHONE"});
    }

    @Override
    public void onPinListener(boolean isDuress, boolean isTestAlert, int mode) {
        // The man-down flag is cleared on every path. isDuress false with isTestAlert only closes
        // the screen. isDuress false alone cancels the alert and returns to TRACK. isDuress true hands
        // the alarm to SplashSlideshowActivity.
        Session.MANDOWN_FLAG = false;
        if(!isDuress && isTestAlert) {
            finish();
        } else if (!isDuress){
            if (Session.getInstance().getButtonEnabled()) {
                Intent bluetoothServiceIntent = new Intent(requireActivity(), BluetoothLeService.class);
                // Mode 3 sends the stealth-mode action to the button service; any other mode
                // toggles the alert.
                if(mode == 3)
                    bluetoothServiceIntent.setAction("com.vsnmobil.vsnconnect.ACTION_STEALTH_MODE");
                else
                    bluetoothServiceIntent.setAction("com.vsnmobil.vsnconnect.ACTION_TOGGLE_ALERT");
                requireActivity().startService(bluetoothServiceIntent);
            }
            // The state is switched to TRACK before the alert is closed on the server, and the
            // event ID is refreshed so a later alert does not reuse this one's ID.
            Session.appState = Storage.AppState.TRACK;
            Utils.closeAlert(parentActivity.getApiAction());
            Session.updateEventID();
            Storage.getInstance(getContext()).setRedialCount(1);
            MeetingTimerService.removeNotification(getContext());
            // An SOS raised through the satellite messenger is also cancelled when that device is
            // enabled.
            if(Session.getInstance().getInReachEnabled()) {
                InReachManagerPG.INSTANCE.cancelSos();
            }
            finish();

        } else {
            Storage.getInstance(getContext()).setRedialCount(1);
            Intent intent = new Intent();
            intent.putExtra("ALARM", true);
            intent.setClass(requireActivity(), SplashSlideshowActivity.class);
            startActivity(intent);
            finish();
        }

        // This matches only the exact MainActivity_ class and refreshes the journey UI straight
        // away, in addition to the delayed refresh that finish schedules for any MainActivity.
        if (requireActivity().getClass().equals(MainActivity_.class)) {
            ((MainActivity) requireActivity()).tryToUpdateUIMeetingJourney();
        }
    }

    @Override
    public void onUserAnswer(boolean safe, int mode) {
        // Only a safe answer leads to PIN entry; any other answer leaves the alert screen open.
        if (safe)
            parentActivity.showNewPinCodeFragment(mode, this);
    }

    boolean firstTimeZoom = true;

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        // Only the first fix zooms the camera to level 15, and it centres on
        // Session.myCurrentLocation rather than the location argument; every fix redraws the map.
        if (firstTimeZoom) {
            if (mMap!=null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(Session.myCurrentLocation.latLng, 15));
            }
            firstTimeZoom = false;
        }

        drawOnMap();
    }
}
