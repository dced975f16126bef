/*
 * Drives the app's home screen on top of a map. It shows the user's position, a running journey's
 * route and pins, and avatar markers for people sharing their location, and it wires up the panic
 * activation controls (slide bar, shake switch, touch-and-hold layout), the features drop-down,
 * chat, ghost mode and the Bluetooth button bar. onResume does most of the setup: it starts a
 * one-second RxJava poll that refreshes the share badge and reloads signals, registers the
 * meeting, journey and GATT receivers, restores the paired device from SharedPreferences, starts a
 * one-second test-alert timer, and after 200 ms hands view positions to TutorialPresenter. onPause
 * and onStop undo the receivers, timer and poll, and onDestroy disposes every subscription and
 * unbinds the BLE service. Shared state lives in static Session fields and in singletons such as
 * TutorialPresenter, GhostModePresenter and JourneyModel.
 */
package com.mm.neopanicguard.neopg.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.RemoteConfig;
import com.mm.neopanicguard.neopg.RemoteConfig_;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.activity.ActionActivity;
import com.mm.neopanicguard.neopg.activity.BaseActivity;
import com.mm.neopanicguard.neopg.activity.MainActivity;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.flic.ConnectionListener;
import com.mm.neopanicguard.neopg.flic.FlicManagerPG;
import com.mm.neopanicguard.neopg.flic2.Flic2ManagerPG;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_;
import com.mm.neopanicguard.neopg.registrationv2.checkin.CheckinActivity;
import com.mm.neopanicguard.neopg.registrationv2.ghostmode.GhostModeActivity;
import com.mm.neopanicguard.neopg.registrationv2.ghostmode.GhostModePresenter;
import com.mm.neopanicguard.neopg.registrationv2.journey.JourneyModel;
import com.mm.neopanicguard.neopg.registrationv2.settings.BluetoothHelper;
import com.mm.neopanicguard.neopg.registrationv2.share_location.ShareLocationDetailsActivity;
import com.mm.neopanicguard.neopg.registrationv2.share_location.model.MarkerModel;
import com.mm.neopanicguard.neopg.registrationv2.share_location.model.ShareLocationModel;
import com.mm.neopanicguard.neopg.registrationv2.share_location.model.event.LatestEventLocationSignal;
import com.mm.neopanicguard.neopg.registrationv2.share_location.model.event.SharedLocation;
import com.mm.neopanicguard.neopg.registrationv2.share_location.response.ShareEventResponse;
import com.mm.neopanicguard.neopg.registrationv2.share_location.response.SignalResponse;
import com.mm.neopanicguard.neopg.registrationv2.tutorial.DrawerAppScreen;
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialAppScreen;
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialPresenter;
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialView;
import com.mm.neopanicguard.neopg.registrationv2.ui.RoundedCornersOutlineProvider;
import com.mm.neopanicguard.neopg.registrationv2.views.DropDownView;
import com.mm.neopanicguard.neopg.util.BluetoothMainBarController;
import com.mm.neopanicguard.neopg.util.BottomBarStateListener;
import com.mm.neopanicguard.neopg.util.PermissionUtils;
import com.mm.neopanicguard.neopg.util.TestAlertCommence;
import com.mm.neopanicguard.neopg.util.Utils;
import com.mm.neopanicguard.neopg.view.TouchAndHoldLayout;
import com.soundcloud.android.crop.Crop;
import com.twilio.chat.demo.BasicChatClient;
import com.twilio.chat.demo.activities.MessageActivity;
import com.twilio.conversations.Conversation;
import com.twilio.conversations.ConversationListener;
import com.twilio.conversations.Message;
import com.twilio.conversations.Participant;
import com.vsnmobil.vsnconnect.adapter.ScannedDevice;
import com.vsnmobil.vsnconnect.service.BluetoothLeService;
import com.vsnmobil.vsnconnect.utils.BluetoothStateUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Home Fragment extends BaseMapFragment and add some logic.
 */
public class HomeFragment extends BaseMapFragment implements BottomBarStateListener, ConnectionListener, TutorialAppScreen {
    /**
     * Action that onResume registers JourneyProgressReceiver for, through the host activity.
     */
    public static final String JOURNEY_INTENT = "com.mm.neopanicguard.neopg.JOURNEY_INTENT";
    private static final int GET_CROP_PHOTO = 1002;
    /**
     * Action that onResume registers MeetingProgressReceiver for; each such broadcast refreshes
     * the meeting button.
     */
    public static final String MEETING_INTENT = "com.mm.neopanicguard.neopg.MEETING_INTENT";
    private static final String TAG = HomeFragment.class.getSimpleName();
    public static final String TUTORIAL_INTENT = "com.mm.neopanicguard.neopg.TUTORIAL_INTENT";
    LinearLayout edJourneyContainer;
    TextView startTextView;
    TextView destinationTextView;
    EditText startEditText;
    Button startButton;
    RelativeLayout rlAlert;
    View shakeToActivateTextView;
    TextView tvShareText;
    /**
     * Slide-to-activate bar read by onChangeTrackingTouch; its progress is set back to 3 after an
     * alert, after a rejected jump and on release.
     */
    SeekBar slideToActivateBar;
    LinearLayout bg_bg;
    RelativeLayout rlJourneyButton;
    RelativeLayout rlMeetingButton;
    View slider;
    /**
     * Hold-to-activate area: its own receiver is registered in onResume and unregistered in
     * onPause, and updateActivationType switches its state.
     */
    TouchAndHoldLayout mTouchAndHoldLayout;

    ImageView bluetoothSettingsImageBtn;
    MeetingProgressReceiver meetingProgressReceiver;
    JourneyProgressReceiver journeyProgressReceiver;
    TutorialEndReceiver tutorialEndReceiver;
    View shareLocationRow;
    View shareAnchor;
    RelativeLayout blank_map;
    /**
     * Guard flags so that repeated onResume calls register each progress receiver only once;
     * onStop clears them, even when unregistering throws.
     */
    boolean isJourneyProgressReceiverRegistered = false;
    boolean isMeetingProgressReceiverRegistered = false;
    /**
     * Last accepted slider progress; onChangeTrackingTouch rejects any move of 30 or more beyond
     * it.
     */
    private float prevSeekBarProgress = 0.0f;
    /**
     * Stays true until the first location fix, or hideMainScreenBG, has zoomed the map once.
     */
    boolean firstTimeZoom = true;

    /**
     * Switches "Ghost mode" off, or on when the hint is not needed, otherwise opens the ghost mode screen.
     */
    public void onGhostMode() {
        // Turning off: store false for the next login, hide the overlay, show the off overlay and
        // prepare its fade animation.
        if (GhostModePresenter.INSTANCE.getEnabled()) {
            Storage.getInstance(getActivity().getApplicationContext()).setGhostModeEnabledOnLogin(false);
            GhostModePresenter.INSTANCE.setEnabled(false);
            ghostModeRoot.setVisibility(View.GONE);
            Animation a = AnimationUtils.loadAnimation(requireContext(), R.anim.ghost_off_animation);
            ghostModeOffRoot.setVisibility(View.VISIBLE);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // When the off animation ends, the off overlay is hidden and
                    // updateGhostModeVisibility restyles the ghost button for the disabled state.
                    ghostModeOffRoot.setVisibility(View.INVISIBLE);
                    updateGhostModeVisibility();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // setAnimation only attaches the animation; it plays as the circle inside the newly
            // visible ghostModeOffRoot is drawn.
            ghostModeOffCircleView.setAnimation(a);
        } else {
            // Turning on: when the hint has been dismissed before, ghost mode is enabled at once
            // and stored for the next login; otherwise GhostModeActivity is opened and this method
            // does not enable it.
            if (GhostModePresenter.INSTANCE.getDoNotShowHintAgain()) {
                GhostModePresenter.INSTANCE.setEnabled(true);
                Storage.getInstance(getActivity().getApplicationContext()).setGhostModeEnabledOnLogin(true);
                updateGhostModeVisibility();
            } else {
                startActivity(new Intent(requireActivity(), GhostModeActivity.class));
            }
        }
    }

    void onBluetoothIcon() {
        BluetoothHelper.INSTANCE.openIntegrations(requireActivity());
    }

    /**
     * Centres on the last known location at zoom 15; does nothing while the map is not ready.
     */
    void onCenterMap() {
        if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(Session.myCurrentLocation.latLng, 15));
        }
    }

    /**
     * Toggles between shake and slide activation for the current profile.
     */
    @SuppressWarnings("deprecation")
    void onSwitchActivationType() {
        // The profile name picks which SharedPreferences file (for example "personal_profile")
        // holds the activation flags.
        final String profile = Storage.getInstance(getActivity().getApplicationContext()).getProfile();
        SharedPreferences settings = getProfileSharedPreferences(profile);

        // When the flag has never been saved, the default comes from a string resource through
        // getDefaultBooleanSetting.
        final boolean isShake = settings.getBoolean("shake_active", getDefaultBooleanSetting("shake_active",  profile));
        // The two flags are written as opposites: for example isShake true gives shake_active
        // false and slide_activate true, so afterwards exactly one of them is true. Each commit is
        // synchronous.
        settings.edit().putBoolean("shake_active", !isShake).commit();
        settings.edit().putBoolean("slide_activate", isShake).commit();

        // With both_activate set, shake stays active in Session whatever the toggle did; otherwise
        // Session follows the newly saved shake flag.
        if(settings.getBoolean("both_activate", getDefaultBooleanSetting("both_activate", profile))){
            Session.PROFILE_SHAKE_TO_ACTIVATE = true;
        }
        else{
            Session.PROFILE_SHAKE_TO_ACTIVATE = settings.getBoolean("shake_active", getDefaultBooleanSetting("shake_active", profile) );
        }

        // Redraws the switch icon and starts or stops accelerometer tracking from the Session flag
        // that was just set.
        updateActivationType();
    }

    void onFeaturesClick() {
        featuresDropDown.switchState();
    }

    View commenceRoot;
    TextView commenceTextView;

    DropDownView featuresDropDown;

    ImageView featuresButton;

    @Override
    public void onStateChanged(boolean isActive) {
        // Two of the three values read the same dimension (tv_shake_margin_bottom_end), so
        // animateView gets the same number as both the margin to restore and the reference end
        // point.
        int defaultPaddinBottom = getResources().getDimensionPixelSize(R.dimen.tv_shake_margin_bottom);
        int defaultPaddingBottomWhenVisible = getResources().getDimensionPixelSize(R.dimen.tv_shake_margin_bottom_end);
        int endPoint = getResources().getDimensionPixelSize(R.dimen.tv_shake_margin_bottom_end);
        // The check comes after the resource reads; without the hint view there is nothing to
        // move.
        if (shakeToActivateTextView == null) {
            return;
        }
        animateView(isActive, defaultPaddinBottom, defaultPaddingBottomWhenVisible, endPoint);
    }

    @Override
    public void onConnectionStateChange() {
        updateConnectionState();
    }

    @Override
    public void showNextPage() {
        TutorialPresenter.getInstance().setSource(requireActivity());
        TutorialPresenter.getInstance().setTutorialView((TutorialView) getView().findViewById(R.id.tutorialView), this);
        TutorialPresenter.getInstance().setAppScreen(this);
    }

    /**
     * Sets up the feature drop-down actions, button listeners, chat listener and the top bar.
     */
    void initLoginTextView() {
        featuresDropDown.setGhostModeClosure(view -> onGhostMode());

        featuresDropDown.setCheckinClosure(view -> onCheckin());

        // When the share-location tutorial has not been completed, the liveLocation flow is
        // restarted on this screen before MainActivity opens sharing.
        featuresDropDown.setShareLocationClosure(view -> {
            if (!TutorialPresenter.getInstance().getShareLocationCompleted()) {
                TutorialPresenter.getInstance().resetTutorial(TutorialPresenter.FlowType.liveLocation);
                TutorialPresenter.getInstance().setAppScreen(this);
            }
            ((MainActivity) requireActivity()).onShareLocation();
        });

        featuresDropDown.setChatClosure(view -> onOpenChat());

        // The icons are cached for onOpenChat, the chat listener and updateGhostModeVisibility;
        // they stay null when the drop-down has no such button.
        if (featuresDropDown.getGhostModeButton() != null)
            ghostModeButton = featuresDropDown.getGhostModeButton().getImage();
        if (featuresDropDown.getChatButton() != null)
            chatButton = featuresDropDown.getChatButton().getImage();

        // Both are hidden on every call, and this method runs from onResume and again from each
        // updateActivationType call.
        shakeToActivateTextView.setVisibility(View.GONE);
        slider.setVisibility(View.GONE);

        // Registers this fragment for connection changes of whichever Flic button generation is
        // enabled, and draws the current state at once.
        if (Session.getInstance().getFlicEnabled()) {
            FlicManagerPG.INSTANCE.setConnectionListener(this);
            updateConnectionState();
        }

        if (Session.getInstance().getFlic2Enabled()) {
            Flic2ManagerPG.INSTANCE.setConnectionListener(this);
            updateConnectionState();
        }

        // Replaces any earlier channel listener. Only messages whose participant identity differs
        // from the user's own switch the chat icon to its active version.
        Session.unwrappedContext.basicClient.setChannelListener(new ConversationListener() {
            @Override
            public void onMessageAdded(Message message) {
                if (!Objects.equals(message.getParticipant().getIdentity(), Session.unwrappedContext.basicClient.getChatClient().getMyIdentity())) {
                    if (chatButton!= null)
                    chatButton.setImageResource(R.drawable.ic_chat_icon_black_active);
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
            public void onSynchronizationChanged(Conversation conversation) {

            }

            @Override
            public void onTypingStarted(Conversation conversation, Participant participant) {

            }

            @Override
            public void onTypingEnded(Conversation conversation, Participant participant) {

            }
        });

        // setupTopBar also runs on every call, so its click listeners are re-set each time.
        setupTopBar();
    }

    ImageView activationImageView;

    ImageView chatButton;

    ImageView ghostModeButton;

    View ghostModeRoot;

    View ghostModeOffCircleView;

    View ghostModeOffRoot;

    LinearLayout ghostModeCenterView;

    private void setupTopBar() {
        // top bar setup
        RemoteConfig remoteConfig = RemoteConfig_.getInstance_(requireContext());
        ViewGroup topBar = getView().findViewById(R.id.bt_header_layout);
        // The bar background must be a LayerDrawable whose first layer is a GradientDrawable; the
        // casts fail otherwise. Its colour comes from RemoteConfig.
        LayerDrawable colorDrawable = (LayerDrawable) topBar.getBackground();
        GradientDrawable shape = (GradientDrawable) colorDrawable.getDrawable(0);
        shape.setColor(remoteConfig.getTopBarColor());
        // The logo is loaded only when RemoteConfig has a URL for it; otherwise the layout's own
        // image stays.
        if (remoteConfig.getLogoUrl() != null)
            Glide.with(this).load(remoteConfig.getLogoUrl()).into((ImageView) topBar.findViewById(com.mm.hollieguard.R.id.imageViewLogo));
        // add user avatar
        avatarImageView = topBar.findViewById(R.id.imageViewAvatar);
        // The avatar opens the profile through the host activity and is filled from the stored
        // avatar by Utils.
        avatarImageView.setOnClickListener(v -> homeFragmentInterface.openProfileFragment());
        Utils.loadAvatarInto(avatarImageView);
        // Drawer setup
        ImageView openMenuButton = topBar.findViewById(R.id.drawer_button);
        openMenuButton.setColorFilter(remoteConfig.getMenuBurgerColor());
        // The menu button opens the side drawer and scrolls it for the contacts and profile
        // tutorial flows.
        openMenuButton.setOnClickListener(v -> {
            homeFragmentInterface.openSideMenu();
            MainActivity mainActivity = (MainActivity) requireActivity();
            if (TutorialPresenter.getInstance().isContactsFlow() || TutorialPresenter.getInstance().isProfileFlow()) {
                mainActivity.scrollSideDrawer();
            }

            // Waits 500 ms after opening the drawer, then records window rectangles for the fake
            // journey view and the drawer's menu entries, and moves the tutorial over to a
            // DrawerAppScreen.
            new Handler().postDelayed(() -> {
                int[] location = new int[2];
                View tutorialFakeJourney = getView().findViewById(R.id.tutorialFakeJourney);
                tutorialFakeJourney.getLocationInWindow(location);
                RectF rectF = new RectF(location[0], location[1], location[0] + tutorialFakeJourney.getWidth(), location[1] + tutorialFakeJourney.getHeight());
                TutorialPresenter.getInstance().addRect(TutorialPresenter.RectType.journeyOnHomeScreen, rectF);
                // The emergency contacts rectangle is added only when RemoteConfig has the "ec"
                // feature.
                if (RemoteConfig_.getInstance_(Session.context).hasFeature("ec")) {
                    TutorialPresenter.getInstance().addRect(TutorialPresenter.RectType.emergencyContactsRect, mainActivity.getEmergencyContactsMenuRect());
                }
                TutorialPresenter.getInstance().addRect(TutorialPresenter.RectType.profileRect, mainActivity.getProfileMenuRect());
                TutorialPresenter.getInstance().setTutorialView(mainActivity.getTutorialScreen(), new DrawerAppScreen());
                TutorialPresenter.getInstance().setAppScreen(new DrawerAppScreen());
            }, 500);
        });
    }


    HomeFragmentInterface homeFragmentInterface;
    protected ImageView avatarImageView;

    /**
     * Update UI for connection state.
     */
    void initConnectionState() {
        // The activation icon is updated at once; the Bluetooth bar setup is posted to run after
        // the caller returns.
        updateActivationType();

        // Because the posted work runs later, it checks again that the fragment still has an
        // activity and the button icon view.
        new Handler().postDelayed(() -> {
            // Any of the four button types shows the bar with a BluetoothMainBarController; with
            // none enabled the bar is hidden.
            if (Session.getInstance().getButtonEnabled() || Session.getInstance().getInReachEnabled() || Session.getInstance().getFlicEnabled() || Session.getInstance().getFlic2Enabled()) {
                if (getActivity() == null) {
                    return;
                }
                if (buttonImageBtn == null) {
                    return;
                }
                mBluetoothBarController = new BluetoothMainBarController(getActivity(), buttonImageBtn);
                buttonImageBtn.setColorFilter(ContextCompat.getColor(requireContext(), R.color.homescreen_feature_icon_colour));
                updateConnectionState();
                // Only the BLE button type binds BluetoothLeService; isBLEServiceBound lets
                // onDestroy unbind whatever was bound here.
                if (Session.getInstance().getButtonEnabled()) {
                    Intent gattServiceIntent = new Intent(getActivity(),
                            BluetoothLeService.class);
                    getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                    isBLEServiceBound = true;
                }
            } else {
                if (bluetoothBar != null) bluetoothBar.setVisibility(View.GONE);
            }
        }, 0);
    }

    private BluetoothMainBarController mBluetoothBarController;

    private BluetoothLeService mBluetoothLeService;

    private boolean isBLEServiceConnected = false;

    private boolean isBLEServiceBound = false;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            // If initialize() fails, the connected flag stays false, so pair() does nothing.
            if (!mBluetoothLeService.initialize()) {
                return;
            }

            // Marked connected only after initialize() succeeds. With a stored device, the state
            // is shown first and pair() is called only when that MAC is not already connected.
            isBLEServiceConnected = true;
            if (mPairedBluetoothDevice != null) {
                updateConnectionState();
                if (!BluetoothStateUtil.checkConnectionState(getContext(), mPairedBluetoothDevice.getDeviceMac())) {
                    pair();
                }
            } else {
                updateConnectionState();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing these makes pair() a no-op until the service connects again.
            mBluetoothLeService = null;
            isBLEServiceConnected = false;
        }
    };

    /**
     * Holds the interval poll and every signal, event and avatar load. onDestroy disposes it, and
     * RxJava disposes anything added to a disposed composite at once.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Tints the meeting and journey icons black and shows the action bar without its show/hide
     * animation.
     */
    void initAnimation() {
        ((ImageView) rlMeetingButton.findViewById(R.id.iv_meeting_button)).setColorFilter(getResources().getColor(R.color.black));
        ((ImageView) rlJourneyButton.findViewById(R.id.iv_journey_button)).setColorFilter(getResources().getColor(R.color.black));
        ActionBar actionBar;
        if (getActivity() != null) {
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setShowHideAnimationEnabled(false);
                actionBar.show();
            }
        }
    }

    /**
     * Does nothing until initConnectionState has built the controller; the paired device passed in
     * may be null.
     */
    private void updateConnectionState() {
        if (mBluetoothBarController != null) {
            mBluetoothBarController.updateConnectionState(mPairedBluetoothDevice);
        }
    }

    /**
     * Open start "Meetings" clock screen.
     */
    void gotoMeeting() {
        // Opens the meeting screen only while Session marks a meeting as running; otherwise the
        // tap is ignored.
        if (Session.isMeetingRunning) {
            homeFragmentInterface.openMeetingFragment();
        }
    }

    /**
     * Opens the journey screen only while Session marks a journey as started.
     */
    void gotoJourney() {
        if (Session.isJourneyStart) {
            homeFragmentInterface.openJourneyFragment();
        }
    }

    /**
     * Returns a HomeFragment_, the type onResume's tutorial check looks for as the last fragment.
     */
    public static Fragment newInstance() {
        return new HomeFragment_();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement both HomeFragmentInterface and AvatarChangeListener, or
        // these casts throw ClassCastException.
        homeFragmentInterface = (HomeFragmentInterface) activity;
        avatarChangeListener = (AvatarChangeListener) activity;

        // One-shot warning: the Session flag is cleared once the dialog has been shown, so it does
        // not appear on the next attach.
        if (Session.SHOULD_SHOW_SIMSERIAL_WARNING) {
            if (getActivity() != null && getActivity() != null) {
                Utils.showErrorDialog(getActivity(), getString(R.string.sim_is_incorrect));
                Session.SHOULD_SHOW_SIMSERIAL_WARNING = false;
            }
        }
    }

    public void onOpenChat() {
        // Resets the unread icon, shows progress and logs in; createChannel tells the login
        // whether to create a channel.
        chatButton.setImageResource(R.drawable.ic_chat_icon_black);
        ((BaseActivity) requireActivity()).showProgressDialog();
        Session.unwrappedContext.basicClient.login(createChannel, new BasicChatClient.LoginListener() {

            @Override
            public void onLoginStarted() {

            }

            @Override
            public void onLoginFinished() {
                // After success the retry count and createChannel are reset before MessageActivity
                // opens.
                numRequestsToStartChat = 0;
                createChannel = true;
                ((BaseActivity) requireActivity()).hideProgressDialog();
                startActivity(new Intent(requireActivity(), MessageActivity.class));
            }

            @Override
            public void onLoginError(String errorMessage) {
                // On error the next attempt skips channel creation. Up to 10 retries are posted
                // (counter 0 to 9), so 11 logins in total before progress is hidden. The counter
                // resets only on success, so after giving up a later tap gets one attempt.
                createChannel = false;

                if (!requireActivity().isFinishing() && !requireActivity().isDestroyed()) {
                    if (numRequestsToStartChat < 10) {
                        numRequestsToStartChat++;
                        new Handler().post(() -> {
                            onOpenChat();
                        });
                    } else {
                        ((BaseActivity) requireActivity()).hideProgressDialog();
                    }
                }
            }

            @Override
            public void onLogoutFinished() {

            }
        });
    }

    void onCheckin() {
        // With ghost mode on, the overlay is hidden first and CheckinActivity opens one second
        // later; the Timer thread cancels itself and switches to the UI thread to start it.
        if (GhostModePresenter.INSTANCE.getEnabled()) {
            ghostModeRoot.setVisibility(View.INVISIBLE);

            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(requireActivity(), CheckinActivity.class));
                        }
                    });
                }
            }, 1000);
        } else {
            // Without ghost mode, an unfinished check-in tutorial is restarted on this screen, and
            // check-in opens at once.
            if (!TutorialPresenter.getInstance().getCheckInCompleted()) {
                TutorialPresenter.getInstance().resetTutorial(TutorialPresenter.FlowType.checkin);
                TutorialPresenter.getInstance().setAppScreen(this);
            }
            startActivity(new Intent(requireActivity(), CheckinActivity.class));
        }
    }

    void onShareLocationClick() {
        // Opens the share-location details screen through the host activity.
        requireActivity().startActivity(new Intent(requireActivity(), ShareLocationDetailsActivity.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_ENABLE_BT (1) cancelled returns here without calling super. Any other result
        // tries pair(), which does nothing unless the BLE service is connected and a device is
        // stored.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {

            return;
        } else {
            pair();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    void checkZeroZeroCoordinates() {
        // Exactly (0,0) is treated as having no fix, and the blank_map overlay covers the map.
        if (Session.myCurrentLocation.latLng.latitude == 0 && Session.myCurrentLocation.latLng.longitude == 0) {
            blank_map.setVisibility(View.VISIBLE);
        } else {
            if (blank_map != null) {
                blank_map.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Zooms to the current location and clears firstTimeZoom so onLocationChanged does not zoom
     * again; then refreshes the meeting, journey and ghost buttons, and calls the no-argument
     * animateToPoints while a journey runs.
     */
    void hideMainScreenBG() {
        if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(Session.myCurrentLocation.latLng, 15f));
        }
        firstTimeZoom = false;
        setupUIMeetingJourney();

        if (Session.isJourneyStart) {
            animateToPoints();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Base handling runs first. Then each fix updates the blank overlay, zooms once on the
        // first fix, keeps following the user at zoom 15 during a journey and redraws through
        // drawOnMap.
        super.onLocationChanged(location);
        checkZeroZeroCoordinates();
        if (firstTimeZoom) {
            if (mMap != null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(Session.myCurrentLocation.latLng, 15f));
            }
            firstTimeZoom = false;
        }
        if (Session.isJourneyStart && mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(Session.myCurrentLocation.latLng, 15f));
        }
        drawOnMap();
    }

    void updateGhostModeVisibility() {
        // Runs only when the server settings allow ghost mode. The overlay shows only while ghost
        // mode is on and no journey runs, and during a journey both the overlay and the button are
        // disabled.
        if (Session.getInstance().getSettingsData().ghostModeEnabled) {
            if (ghostModeRoot != null) {
                ghostModeRoot.setVisibility(GhostModePresenter.INSTANCE.getEnabled() && !Session.isJourneyStart ? View.VISIBLE : View.GONE);
                ghostModeRoot.setEnabled(!Session.isJourneyStart);
                ghostModeButton.setEnabled(!Session.isJourneyStart);

                // The button's parent must be a FrameLayout; its background is set again so the
                // GradientDrawable can be recoloured: the feature colour with a tinted icon when
                // off, black with a white icon when on.
                FrameLayout parent = (FrameLayout) ghostModeButton.getParent();
                parent.setBackgroundResource(R.drawable.tab_bar_background_black);
                GradientDrawable background = (GradientDrawable) parent.getBackground();

                RemoteConfig remoteConfig = RemoteConfig_.getInstance_(requireContext());
                ghostModeButton.setImageResource(R.drawable.ic_gost_mode_icon);
                background.setColor(!GhostModePresenter.INSTANCE.getEnabled() ? ContextCompat.getColor(requireContext(), R.color.homescreen_feature_icon_button_colour) : Session.context.getResources().getColor(R.color.black));
                ghostModeButton.setColorFilter(!GhostModePresenter.INSTANCE.getEnabled()?ContextCompat.getColor(requireContext(), R.color.homescreen_feature_icon_colour):Session.context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The poll started here is removed in onPause, so exactly one interval runs per resumed
        // period.
        startInterval();
        mTouchAndHoldLayout.registerBroadcastReceiver();
        updateGhostModeVisibility();
        Log.d(TAG, "onResume: ");
        checkZeroZeroCoordinates();

        // With no button type enabled the Bluetooth bar stays hidden.
        if (!Session.getInstance().getButtonEnabled() && !Session.getInstance().getInReachEnabled() && !Session.getInstance().getFlicEnabled() && !Session.getInstance().getFlic2Enabled()) {
            bluetoothBar.setVisibility(View.GONE);
        }

        // Asks each enabled Flic manager to connect its button on every resume.
        if (Session.getInstance().getFlicEnabled())
            FlicManagerPG.INSTANCE.connectButton();

        if (Session.getInstance().getFlic2Enabled())
            Flic2ManagerPG.INSTANCE.connectButton();

        try {

            // The camera move is wrapped in try, and a failure is only logged, so the rest of
            // onResume still runs.
            if (mMap != null) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(Session.myCurrentLocation.latLng, 15f));
            }
        } catch (Exception e) {
            Log.e(TAG, "onResume", e);
        }

        setupUIMeetingJourney();

        // Receivers are created and registered only when their flag is clear; onStop clears the
        // flags, so each resume after a stop registers fresh instances.
        if (!isJourneyProgressReceiverRegistered) {
            journeyProgressReceiver = new JourneyProgressReceiver();
            if (getActivity() != null) {
                getActivity().registerReceiver(journeyProgressReceiver,
                        new IntentFilter(JOURNEY_INTENT));
            }
            isJourneyProgressReceiverRegistered = true;
        }
        if (!isMeetingProgressReceiverRegistered) {
            meetingProgressReceiver = new MeetingProgressReceiver();
            if (getActivity() != null) {
                getActivity().registerReceiver(meetingProgressReceiver,
                        new IntentFilter(MEETING_INTENT));
            }
            isMeetingProgressReceiverRegistered = true;
        }

        initLoginTextView();
        // Register for GATT connection updates.
        if (Session.getInstance().getButtonEnabled() || Session.getInstance().getInReachEnabled()) {
            if (getActivity() != null) {
                getActivity().registerReceiver(mGattUpdateReceiver,
                        makeGattUpdateIntentFilter());
            }
        }

        // The paired device is stored as JSON in a private preferences file; a missing key leaves
        // it null.
        if (!getActivity().getSharedPreferences("com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_PREF", Context.MODE_PRIVATE).contains("com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_EXTRA")) {
            mPairedBluetoothDevice = null;
        } else {
            String json = getActivity().getSharedPreferences("com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_PREF", Context.MODE_PRIVATE).getString("com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_EXTRA", "");
            Gson gson = new Gson();
            mPairedBluetoothDevice = gson.fromJson(json, ScannedDevice.class);
        }
        // Reconnects here only when the service is already bound and the device is not connected;
        // the first connection after binding is made in onServiceConnected.
        if (mPairedBluetoothDevice != null && mBluetoothLeService != null && !BluetoothStateUtil.checkConnectionState(getContext(), mPairedBluetoothDevice.getDeviceMac())) {
            mBluetoothLeService.connect(mPairedBluetoothDevice.getDeviceMac());
        }

        updateConnectionState();

        // A new Timer is made on each resume because onPause cancels the old one, and a cancelled
        // Timer cannot schedule again. It ticks at once and then every 1000 ms.
        testAlertCommenceTimer = new Timer();
        testAlertCommenceTimer.schedule(new UpdateTestAlertCommence(), 0, 1000);

        if (getActivity() != null) {
            MainActivity mainActivity = (MainActivity) getActivity();

            // Registers for bottom bar changes and sets the initial hint margin:
            // tv_shake_margin_bottom_end while the bar is shown, tv_shake_margin_bottom while it
            // is hidden.
            mainActivity.setBottomBarStateListener(this);

            boolean isBottomBarHidden = mainActivity.isBottomBarHiden();

            if (!isBottomBarHidden) {
                setViewBottomMargin(getResources().getDimensionPixelSize(R.dimen.tv_shake_margin_bottom_end));
            } else {
                setViewBottomMargin(getResources().getDimensionPixelSize(R.dimen.tv_shake_margin_bottom));

            }
        }

        // On Lollipop and later, the buttons and the bar are clipped to rounded outlines; the
        // features button shows only when the drop-down has at least one feature enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activationImageView.setOutlineProvider(new RoundedCornersOutlineProvider());
            activationImageView.setClipToOutline(true);
            bluetoothBar.setOutlineProvider(new RoundedCornersOutlineProvider());
            bluetoothBar.setClipToOutline(true);
            featuresButton.setOutlineProvider(new RoundedCornersOutlineProvider());
            featuresButton.setClipToOutline(true);
            featuresButton.setColorFilter(ContextCompat.getColor(requireContext(), R.color.homescreen_feature_icon_colour));
            featuresButton.setVisibility(featuresDropDown.hasAnyFeatureEnabled() ? View.VISIBLE : View.GONE);

            // The ghost-mode centre view gets the fully rounded variant of the outline provider.
            RoundedCornersOutlineProvider roundedCornersOutlineProvider = new RoundedCornersOutlineProvider();
            roundedCornersOutlineProvider.setRoundedShape(true);
            ghostModeCenterView.setOutlineProvider(roundedCornersOutlineProvider);
            ghostModeCenterView.setClipToOutline(true);
        }

        // During the share-live-location or check-in tutorial the drop-down opens so the tutorial
        // can point at its buttons.
        if (TutorialPresenter.getInstance().isShareLiveLocation() || TutorialPresenter.getInstance().isCheckIn()) {
            featuresDropDown.expand();
        }

        // A newly created journey shows a one-shot "all set" card; the flag is cleared first so
        // the card does not reappear on the next resume.
        if (JourneyModel.INSTANCE.getJourneyCreated()) {
            JourneyModel.INSTANCE.setJourneyCreated(false);

            String json = getString(R.string.current_location);

            // Falls back to the "current location" string when the point is null or its address is
            // empty.
            String start_point = JourneyModel.INSTANCE.getStartPoint() != null &&
                    JourneyModel.INSTANCE.getStartPoint().address.length() > 0 ?
                    JourneyModel.INSTANCE.getStartPoint().address : json;

            ((TextView) getView().findViewById(R.id.journey_all_set_view).
                    findViewById(R.id.journey_start_point_text_view)).setText(start_point);

            json = getString(R.string.current_location);

            String end_point = JourneyModel.INSTANCE.getEndPoint() != null &&
                    JourneyModel.INSTANCE.getEndPoint().address.length() > 0 ?
                    JourneyModel.INSTANCE.getEndPoint().address : json;

            ((TextView) getView().findViewById(R.id.journey_all_set_view).
                    findViewById(R.id.journey_end_point_text_view)).setText(end_point);

            getView().findViewById(R.id.journey_all_set_view).setVisibility(View.VISIBLE);

            // Distance and time are copied from the stored route legs, which are consumed so they
            // are shown once.
            if (Session.legs != null) {
                ((TextView) getView().findViewById(R.id.tvWalkingDistance)).setText(Session.legs.distance.text);
                ((TextView) getView().findViewById(R.id.tvEstimatedTime)).setText(Session.legs.duration.text);
                Session.legs = null;
            }


            // The saved and end points are cleared; the start point is left as it is.
            JourneyModel.INSTANCE.setSavedPoint(null);
            JourneyModel.INSTANCE.setEndPoint(null);
            // The close button only hides the card; the texts stay set until the next journey.
            getView().findViewById(R.id.journey_all_set_view).findViewById(R.id.close_all_set_view_button).setOnClickListener(view -> {
                getView().findViewById(R.id.journey_all_set_view).setVisibility(View.INVISIBLE);
            });
        }

        // A running journey is framed with its route line; otherwise the camera moves to the
        // current location at zoom 15.
        if (Session.isJourneyStart) {
            animateToPoints(Session.googleDirectionsCoords, true);
        } else {
            try {
                if (mMap != null) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(Session.myCurrentLocation.latLng, 15f));
                }
            } catch (Exception e) {
                Log.e(TAG, "onResume", e);
            }
        }
        // The tutorial can force the live-sharing row visible even with no sharing active.
        if (TutorialPresenter.getInstance().getHaveToShowLiveSharingActive()) {
            shareLocationRow.setVisibility(View.VISIBLE);
        }

        TutorialPresenter.getInstance().setSource(requireActivity());

        // Runs 200 ms later, after layout, and only when the fragment is still added and all
        // permissions are granted.
        new Handler().postDelayed(() -> {
            if (!isAdded()) {
                return;
            }
            if (PermissionUtils.isAllPermissionGranted(requireActivity())) {
                if (featuresDropDown == null) {
                    return;
                }

                if (!Session.getInstance().getSettingsData().getDisableLocationSharing()) {
                    View shareLiveLocationButton = featuresDropDown.getShareLiveLocationButton();
                    int[] location = new int[2];
                    shareLiveLocationButton.getLocationInWindow(location);
                    // Subtracting translationY gives the button's untranslated position; for
                    // example a window y of 900 with a translation of 300 stores 600.
                    location[1] = (int) (location[1] - shareLiveLocationButton.getTranslationY());
                    // The share-location target is the button's right edge at its vertical centre.
                    TutorialPresenter.getInstance().setShareLocationPosition(new Point(location[0] + shareLiveLocationButton.getWidth(), location[1] + shareLiveLocationButton.getHeight() / 2));
                }

                if (Session.getInstance().getSettingsData().enableCheckins && featuresDropDown != null) {
                    View checkinButton = featuresDropDown.getCheckinButton();
                    int[] location = new int[2];
                    checkinButton.getLocationInWindow(location);
                    location[1] = (int) (location[1] - checkinButton.getTranslationY());
                    // The check-in target is the button's right edge at its top.
                    TutorialPresenter.getInstance().setCheckInPosition(new Point(location[0] + checkinButton.getWidth(), location[1]));
                }

                if (shareLocationRow != null) {
                    int[] location = new int[2];
                    shareLocationRow.getLocationInWindow(location);
                    RectF rectF = new RectF(location[0], location[1], location[0] + shareLocationRow.getWidth(), location[1] + shareLocationRow.getHeight());
                    TutorialPresenter.getInstance().addRect(TutorialPresenter.RectType.homeScreenLiveLocationStatus, rectF);
                }

                if (getView() != null) {

                    int[] location = new int[2];
                    View tutorialFakeJourney = getView().findViewById(R.id.tutorialFakeJourney);
                    if (tutorialFakeJourney != null) {
                        tutorialFakeJourney.getLocationInWindow(location);
                        RectF rectF = new RectF(location[0], location[1], location[0] + tutorialFakeJourney.getWidth(), location[1] + tutorialFakeJourney.getHeight());
                        TutorialPresenter.getInstance().addRect(TutorialPresenter.RectType.journeyOnHomeScreen, rectF);
                    }
                    MainActivity mainActivity = (MainActivity) requireActivity();
                    // This screen takes the tutorial overlay only when the flow is not journey,
                    // the flow is not tutorial or is on its tutorialAlert1 page, the drawer is
                    // closed, and home is the last fragment or there is none.
                    if (TutorialPresenter.getInstance().getCurrentFlow().getFlowType() != TutorialPresenter.FlowType.journey && (TutorialPresenter.getInstance().getCurrentFlow().getFlowType() != TutorialPresenter.FlowType.tutorial || TutorialPresenter.getInstance().getCurrentFlow().getPage(this) == TutorialPresenter.Pages.tutorialAlert1) && !mainActivity.isDrawerOpened() && (mainActivity.getLastFragment() instanceof HomeFragment_ || mainActivity.getLastFragment() == null)) {
                        TutorialPresenter.getInstance().setTutorialView((TutorialView) getView().findViewById(R.id.tutorialView), this);
                        TutorialPresenter.getInstance().setAppScreen(this);
                    }
                }
            }
        }, 200);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Each receiver is unregistered in its own try so that a failure on one does not skip
            // the other; on any exception the flag is still cleared so onResume registers again.
            if (journeyProgressReceiver != null && isJourneyProgressReceiverRegistered) {
                if (getActivity() != null) {
                    getActivity().unregisterReceiver(journeyProgressReceiver);
                }
                journeyProgressReceiver = null;
                isJourneyProgressReceiverRegistered = false;
            }
        } catch (Exception e) {
            journeyProgressReceiver = null;
            isJourneyProgressReceiverRegistered = false;
        }
        try {
            if (meetingProgressReceiver != null && isMeetingProgressReceiverRegistered) {
                getActivity().unregisterReceiver(meetingProgressReceiver);
                meetingProgressReceiver = null;
                isMeetingProgressReceiverRegistered = false;
            }
        } catch (Exception e) {
            meetingProgressReceiver = null;
            isMeetingProgressReceiverRegistered = false;
        }
    }

    // [START] bluetooth pairing
    private static IntentFilter makeGattUpdateIntentFilter() {
        // onReceive refreshes the bar for the connected and disconnected actions; the other action
        // in this filter changes nothing here.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.vsnmobil.vsnconnect.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.vsnmobil.vsnconnect.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.vsnmobil.vsnconnect.ACTION_DATA_BATTERY_LEVEL");
        return intentFilter;
    }

    /**
     * Reloaded from preferences on every onResume; null when no device is stored.
     */
    private ScannedDevice mPairedBluetoothDevice;

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.vsnmobil.vsnconnect.ACTION_GATT_CONNECTED".equals(action)) {
                updateConnectionState();
            } else if ("com.vsnmobil.vsnconnect.ACTION_GATT_DISCONNECTED".equals(action)) {
                updateConnectionState();
            }
        }
    };

    TextView connectionStateTxt;

    private void pair() {
        // Connects by MAC only when the service initialized and a device is stored; otherwise it
        // does nothing.
        if (isBLEServiceConnected && mPairedBluetoothDevice != null) {
            mBluetoothLeService.connect(mPairedBluetoothDevice.getDeviceMac());
        }
    }

    // [END] bluetooth pairing

    @Override
    public void onPause() {
        super.onPause();
        // Uses the same condition as the registration in onResume, so unregistering matches
        // registering.
        if (Session.getInstance().getButtonEnabled() || Session.getInstance().getInReachEnabled()) {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(mGattUpdateReceiver);
            }
        }

        mTouchAndHoldLayout.unregisterBroadcastReceiver();

        // The timer created in onResume is stopped here; onResume makes a new one.
        testAlertCommenceTimer.cancel();

        // Stops the polling interval while paused. onResume starts a new one.
        if (intervalDisposable != null) {
            disposable.remove(intervalDisposable);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes every Rx subscription held in the composite, including those still in flight.
        if (!disposable.isDisposed()) {
            disposable.dispose();
        }
        if (Session.getInstance().getButtonEnabled() || Session.getInstance().getInReachEnabled()) {
            // Unbinds whenever the service was bound, even if initialize() failed or the service
            // disconnected.
            if (isBLEServiceBound) {
                if (getActivity() != null) {
                    getActivity().unbindService(mServiceConnection);
                    mBluetoothLeService = null;
                    isBLEServiceBound = false;
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    void onChangeTrackingTouch(SeekBar seekBar) {
        if (getActivity() == null) {
            return;
        }

        // Alert only when progress passes 85 without jumping: for example prev 70 and progress 90
        // passes (90 < 100), but prev 40 and progress 90 is a jump of 30 or more and snaps back to
        // 3. The host must be an ActionActivity.
        if (seekBar.getProgress() > 85 && seekBar.getProgress() < prevSeekBarProgress + 30.0f) {
            ((ActionActivity) getActivity()).cancelMeetingIfNeeded();
            ((ActionActivity) getActivity()).cancelJourneyIfNeeded();
            Utils.startAlert(getActivity().getApplicationContext());
            slideToActivateBar.setProgress(3);
            prevSeekBarProgress = 0.0f;
        } else if (seekBar.getProgress() < prevSeekBarProgress + 30.0f) {
            prevSeekBarProgress = seekBar.getProgress();
        } else {
            slideToActivateBar.setProgress(3);
        }

        // The fill view tracks the thumb: width = progress × (display width − 30) / 115 in integer
        // math, for example 50 × 1050 / 115 = 456 px on a 1080 px display; its height is the arrow
        // bitmap's.
        int sliderHeight = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_arrow)).getBitmap()
                .getHeight();
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        ViewGroup.LayoutParams params = bg_bg.getLayoutParams();
        params.width = seekBar.getProgress() * (width - 30) / 115;
        params.height = sliderHeight;
        bg_bg.setLayoutParams(params);
    }

    RelativeLayout bluetoothBar;

    ImageView buttonImageBtn;

    /**
     * Listener for avatar change.
     */
    public interface AvatarChangeListener {
        void avatarIsReady(boolean ready);

        void avatarChose(final Intent data);
    }

    public interface HomeFragmentInterface {
        void openProfileFragment();

        void openMeetingFragment();

        void openJourneyFragment();

        void openSideMenu();
    }

    AvatarChangeListener avatarChangeListener;

    /**
     * Proceeds only when the first argument equals Activity.RESULT_OK. The listener gets the
     * result first, and then the bitmap under "data", when present, is shown.
     */
    void cropResult(int requestCode, Intent result) {
        if (requestCode != Activity.RESULT_OK) {
            return;
        }

        avatarChangeListener.avatarChose(result);

        Bundle extras = result.getExtras();
        if (extras == null) {
            return;
        }
        Bitmap selectedBitmap = extras.getParcelable("data");
        if (selectedBitmap != null) {
            avatarImageView.setImageBitmap(selectedBitmap);
        }
    }

    public void cropResult(Intent result) {
        // The listener gets the full result, and the cropped image's Uri from Crop is shown when
        // there is one.
        avatarChangeListener.avatarChose(result);

        Uri output = Crop.getOutput(result);
        if (output != null) {
            avatarImageView.setImageURI(output);
        }
    }

    /**
     * Registered in onResume for MEETING_INTENT and unregistered in onStop.
     */
    public class MeetingProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String time = intent.getStringExtra("time");
            // The countdown may start after this screen was built: show the running meeting.
            setupMeetingUI();
        }
    }

    public class JourneyProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class TutorialEndReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Shows the avatar stored at the given path.
     *
     * @param currentPhotoPath - path to the avatar
     */
    public void updAvatar(final String currentPhotoPath) {
        // A NullPointerException, thrown when the avatar view or the listener is not set yet, is
        // swallowed, so the listener is not told in that case.
        try {
            avatarImageView.setImageDrawable(Drawable.createFromPath(currentPhotoPath));
            avatarChangeListener.avatarIsReady(true);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Maps "personal", "deterrent" and "stealth" to their own preferences file names.
     */
    private SharedPreferences getProfileSharedPreferences(String mCurProfile) {
        String profileString = "";

        if (mCurProfile.equals("personal")) {
            profileString = "personal_profile";
        }
        if (mCurProfile.equals("deterrent")) {
            profileString = "deterrent_profile";
        }
        if (mCurProfile.equals("stealth")) {
            profileString = "stealth_profile";
        }
        Log.d("TAG", "loading prefs for " + profileString);
        Context context = getActivity().getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(profileString, Context.MODE_PRIVATE);
        return settings;
    }

    /**
     * Builds the string-resource name for a default: for example shake_active in the deterrent
     * profile becomes d_shake_active; other profiles keep the key unchanged.
     */
    private String getPrefix(final String key, final String profile) {
        String preKey = key;
        if (profile.equals("personal")) {
            preKey = "p_" + key;
        }
        if (profile.equals("deterrent")) {
            preKey = "d_" + key;
        }
        if (profile.equals("stealth")) {
            preKey = "s_" + key;
        }
        return preKey;
    }

    private boolean getDefaultBooleanSetting(final String key, final String profile) {
        // pulse and heartbeat defaults come from server settings, heartbeat being true for any
        // non-zero vibration value. Other keys read the prefixed string resource and are true only
        // for "on"; a missing resource gives id 0, getString throws NotFoundException and the
        // method returns false.
        if ("pulse".equals(key)) {
            return Session.getInstance().getSettingsData().pulse_enabled;
        } else if ("heartbeat".equals(key)) {
            return RegistrationManager_.getInstance_(Session.context).getSettingsData().getData().getVibrationInAlertOnByDefault() != 0;
        } else {
            try {
                int resourceId = Session.unwrappedContext.getResources().getIdentifier(getPrefix(key, profile), "string", getActivity().getPackageName());
                return Session.context.getResources().getString(resourceId).equals("on");
            } catch (Resources.NotFoundException e) {
                Log.w(TAG, String.format("getDefaultBooleanSetting(%s): %s", key, e.getLocalizedMessage()));
                return false;
            }
        }
    }

    /**
     * Updates the {@link HomeFragment#activationImageView} icon for the current profile and starts or stops
     * accelerometer tracking.
     */
    @SuppressWarnings("deprecation")
    public void updateActivationType() {
        if (activationImageView == null) {
            return;
        }

        final String profile = Storage.getInstance(getActivity().getApplicationContext()).getProfile();
        SharedPreferences settings = getProfileSharedPreferences(profile);

        final boolean forShakeMode = settings.getBoolean("shake_active", getDefaultBooleanSetting("shake_active", profile));
        // The icon is switch_press while shake is active and switch_shake otherwise; both are
        // tinted with the feature colours.
        if (!forShakeMode) {
            activationImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.switch_shake));
        } else {
            activationImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.switch_press));
        }
        activationImageView.setColorFilter(ContextCompat.getColor(requireContext(), R.color.homescreen_feature_icon_colour));
        activationImageView.getBackground().setColorFilter(ContextCompat.getColor(requireContext(), R.color.homescreen_feature_icon_button_colour), PorterDuff.Mode.SRC_ATOP);

        boolean forBothMode = settings.getBoolean("both_activate", getDefaultBooleanSetting("both_activate", profile));

        // Re-runs the whole drop-down, listener and top bar setup on every activation update.
        initLoginTextView();

        // The hold layout is active only when shake is on and both mode is off; in both mode the
        // switch icon is hidden.
        mTouchAndHoldLayout.updateState(Session.PROFILE_SHAKE_TO_ACTIVATE && !forBothMode);
        activationImageView.setVisibility(forBothMode ? View.GONE : View.VISIBLE);
        // Accelerometer tracking follows the Session flag, not the saved preference, so
        // onSwitchActivationType sets the flag before calling this.
        if (Session.PROFILE_SHAKE_TO_ACTIVATE) {
            ((BaseActivity) getActivity()).startAccelerometerTracking(false);
        } else {
            ((BaseActivity) getActivity()).stopAccelerometerTracking();
        }
    }

    View starSwitcher;

    /**
     * The tutorial's fake journey view takes the place of the centre-map control; hideFakeView
     * swaps them back.
     */
    public void showFakeView() {
        getView().findViewById(R.id.tutorialFakeJourney).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.centerMapRoot).setVisibility(View.INVISIBLE);
    }

    public void hideFakeView() {
        getView().findViewById(R.id.tutorialFakeJourney).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.centerMapRoot).setVisibility(View.VISIBLE);
    }

    /**
     * Request code compared in onActivityResult.
     */
    private int REQUEST_ENABLE_BT = 1;

    private Timer testAlertCommenceTimer;

    /**
     * Uses system display density: for example 4 dp at density 2.75 gives 11.0 px.
     */
    float dpToPx(int dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    @SuppressWarnings("deprecation")
    void animateToPoints(ArrayList<LatLng> latLngs, boolean withLine) {

        // An empty route returns early and leaves markers and camera unchanged.
        if (latLngs.size() == 0) {
            return;
        }

        // The camera bounds use only the first and last points, so parts of a curved route between
        // them can lie outside the view.
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(latLngs.get(latLngs.size() - 1));
        builder.include(latLngs.get(0));
        final LatLngBounds bounds = builder.build();


        if (mMap != null) {
            Drawable shape = getResources().getDrawable(R.drawable.ic_journey_finish_pin);
            // The finish pin goes on the last point and the start pin on the first, and both are
            // stored in Session; each call adds new markers.
            mMap.addMarker(new MarkerOptions().icon(Utils.convertToBitmap(shape)).position(latLngs.get(latLngs.size() - 1)));
            Session.destinationPoint.latLng = latLngs.get(latLngs.size() - 1);
        }

        if (mMap != null) {
            Drawable shape = getResources().getDrawable(R.drawable.ic_journey_start_pin);
            mMap.addMarker(new MarkerOptions().icon(Utils.convertToBitmap(shape)).position(latLngs.get(0)));
            Session.startPoint.latLng = latLngs.get(0);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Padding is 30% of the screen width: for example 1080 px gives 324 px on each side.
        int padx = (int) (displayMetrics.widthPixels * 0.30);

        if (mMap != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padx));
        }


        // With withLine set, every route point is joined by a 4 dp polyline in the main colour.
        if (withLine) {
            PolylineOptions options = new PolylineOptions();
            options.width(dpToPx(4)).color(getResources().getColor(R.color.bt_maincolor));

            for (LatLng latLng : latLngs) {
                options.add(latLng);
            }

            if (mMap != null) {
                mMap.addPolyline(options);
            }
        }
    }

    /**
     * Runs on the Timer thread and posts to the UI thread; the commence row shows with its text
     * only while TestAlertCommence returns a non-empty value.
     */
    class UpdateTestAlertCommence extends TimerTask {
        @Override
        public void run() {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                final String commenceValue = TestAlertCommence.getInstance().getCommenceValueText(getActivity());
                if (!TextUtils.isEmpty(commenceValue)) {
                    if (commenceRoot != null) {
                        commenceRoot.setVisibility(View.VISIBLE);
                    }
                    commenceTextView.setText(commenceValue);
                } else {
                    if (commenceRoot != null) {
                        commenceRoot.setVisibility(View.GONE);
                    }
                }

            });

        }
    }

    /**
     * Retry state for onOpenChat: the number of failed logins so far and whether the next login
     * should create a channel.
     */
    int numRequestsToStartChat = 0;
    boolean createChannel = true;

    /**
     * Refreshes the journey and meeting buttons and ghost mode from the Session flags.
     */
    public void setupUIMeetingJourney() {
        setupJourneyUI();
        setupMeetingUI();
        updateGhostModeVisibility();
    }

    /**
     * Setup GUI elements for meeting.
     */
    private void setupMeetingUI() {
        if (rlMeetingButton != null) {
            // Visible only while a meeting runs and the fragment is attached; INVISIBLE keeps the
            // button's layout space.
            if (Session.isMeetingRunning && isAdded()) {
                rlMeetingButton.setVisibility(View.VISIBLE);
            } else {
                rlMeetingButton.setVisibility(View.INVISIBLE);

            }
        }
    }

    private void setupJourneyUI() {
        if (rlJourneyButton != null) {

            // Visible only while a journey runs and the fragment is attached.
            if (Session.isJourneyStart && isAdded()) {
                rlJourneyButton.setVisibility(View.VISIBLE);
            } else {
                rlJourneyButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    void onStopTrackingTouch(SeekBar seekBar) {
        // Releasing the slider resets both the bar and the reference, so the next drag has to
        // climb past 85 again in steps smaller than 30.
        slideToActivateBar.setProgress(3);
        prevSeekBarProgress = 0.0f;
    }


    private void startInterval() {
        // Signals load once now. The interval's first tick (i = 0) comes after 1 s and loads them
        // again, then every tenth tick (about 11 s, 21 s, …) reloads; the share badge is checked
        // every second.
        loadSignals();
        // The subscription is held in disposable and removed from it in onPause.
        intervalDisposable =
                Observable.interval(1, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(i -> {
                            checkShareLocationData();
                            if (i % 10 == 0) {
                                loadSignals();
                            }
                        }, Throwable::printStackTrace);
        disposable.add(intervalDisposable);

    }

    private Disposable intervalDisposable;

    private void loadSignals() {
        Log.d(TAG, "loadSignals: ");
        // Installs a process-wide RxJava error handler that drops errors no subscriber can
        // receive; it is set again on every load.
        RxJavaPlugins.setErrorHandler(e -> {
        });
        // Fetches signals on the io thread and passes them to loadEventsIfNeed on the main thread;
        // errors are only printed.
        disposable.add(
                Single.fromCallable(() -> apiAction.getSignals())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::loadEventsIfNeed, Throwable::printStackTrace)
        );
    }


    private void checkShareLocationIfSignalsEmpty() {
        // With no signals from others, the badge hides unless the user's own sharing is active or
        // the tutorial needs the row; otherwise the "share" hint shows.
        long currentDuration = getDuration();
        Log.d(TAG, "checkShareLocationIfSignalsEmpty: currentDuration = " + currentDuration);
        if (currentDuration <= 0 && !TutorialPresenter.getInstance().getHaveToShowLiveSharingActive()) {
            hideSharedViews();
        } else {
            showShareBadge(R.string.share_home_screen_hint);
        }
    }

    private void loadEventsIfNeed(SignalResponse response) {
        // Old avatar markers are cleared first, so a failed or empty response leaves none on the
        // map.
        clearAvatarMarkers();

        Log.d(TAG, "loadEventsIfNeed: response = " + response.toString());
        if (!response.success) {
            checkShareLocationIfSignalsEmpty();
        } else {
            if (response.getSignals().isEmpty()) {
                checkShareLocationIfSignalsEmpty();
            } else {
                // One shared-events request per signal runs on the io thread, and the results are
                // gathered into one list for handleEventResult.
                Single<List<ShareEventResponse>> single = Observable.fromIterable(response.getSignals())
                        .flatMap(signal -> Observable.fromCallable(() -> apiAction.getSharedEvents(signal.getData().getId())))
                        .toList();

                disposable.add(
                        single
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(this::handleEventResult, Throwable::printStackTrace));
            }
        }
    }


    private void handleEventResult(List<ShareEventResponse> response) {
        Log.d(TAG, "handleEventResult: time = " + DateTime.now().toString("HH:mm:ss"));
        List<SharedLocation> list = new ArrayList<>();
        for (int i = 0; i < response.size(); i++) {
            Log.d(TAG, "handleEventResult: resp = " + response.get(i).toString());
            // Only successful responses count as locations shared by others.
            if (response.get(i).success) {
                list.add(response.get(i).getSharedLocation());
            }
        }

        long currentDuration = getDuration();

        Log.d(TAG, "handleEventResult: list = " + list.size());
        Log.d(TAG, "handleEventResult: response = " + response.size());

        // Badge choice: nothing from others and own sharing expired hides it; own sharing only
        // gives the share hint; others only gives the sharee hint; both give the combined hint.
        // Avatars load only when others share.
        if (list.isEmpty()) {
            if (currentDuration <= 0) {
                hideSharedViews();
            } else {
                showShareBadge(R.string.share_home_screen_hint);
            }
        } else {
            if (currentDuration <= 0) {
                showShareBadge(R.string.sharee_home_screen_hint);
            } else {
                showShareBadge(R.string.share_and_sharee_home_screen_hint);
            }
            loadAvatars(list);
        }
    }

    public void checkShareLocationData() {
        // Runs every second from the poll; returns until all three views exist.
        if (shareLocationRow == null || shareAnchor == null || tvShareText == null) {
            return;
        }
        // Same table as handleEventResult, but with the current avatar markers standing in for
        // locations shared by others.
        long currentDuration = getDuration();
        if (currentDuration <= 0) {
            if (avatarMarkers.isEmpty()) {
                hideSharedViews();
            } else {
                showShareBadge(R.string.sharee_home_screen_hint);
            }
        } else {
            if (avatarMarkers.isEmpty()) {
                showShareBadge(R.string.share_home_screen_hint);
            } else {
                showShareBadge(R.string.share_and_sharee_home_screen_hint);
            }
        }
    }

    private void showShareBadge(int hintResId) {
        shareLocationRow.setVisibility(View.VISIBLE);
        shareAnchor.setVisibility(View.VISIBLE);
        tvShareText.setText(getString(hintResId));
    }

    /**
     * Returns the milliseconds left of the user's own sharing, or −1 when nothing is stored. For
     * example start 1,000,000, duration 600,000 and now 1,300,000 give 300,000.
     */
    private long getDuration() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        String share_location_key = "SHARE_LOCATION_KEY";
        String data = defaultSharedPreferences.getString(share_location_key, "");

        if (data.isEmpty()) {
            return -1;
        }

        ShareLocationModel model = new Gson().fromJson(data, ShareLocationModel.class);

        long now = System.currentTimeMillis();
        long end;

        // a zero duration means sharing without a time limit
        if (model.getDuration() == 0) {
            end = model.getStartTime() + Long.MAX_VALUE / 2;
        } else {
            end = model.getStartTime() + model.getDuration();
        }

        long currentDuration = end - now;

        // An expired share clears the stored entry, so later calls return −1 without parsing.
        if (currentDuration <= 0) {
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putString(share_location_key, "").apply();
        }

        Log.d(TAG, "getDuration: currentDuration = " + currentDuration);

        return currentDuration;
    }

    private void loadAvatars(List<SharedLocation> list) {
        Single<List<MarkerModel>> single = Observable.fromIterable(list)
                .flatMap(sharedLocation -> Observable.fromCallable(() -> {
                    // Each avatar is loaded blocking at 100 × 100 on the io thread; a load error
                    // gives the placeholder, and any exception still yields a marker at the same
                    // position.
                    Drawable drawable = Glide.with(requireContext())
                            .asDrawable()
                            .load(getAvatarLink(sharedLocation))
                            .error(R.drawable.ic_placeholder_circle)
                            .submit(100, 100)
                            .get();
                    return new MarkerModel(drawable, getLatLng(sharedLocation));
                }).onErrorReturn(e -> new MarkerModel(ContextCompat.getDrawable(requireContext(), R.drawable.ic_placeholder_circle),
                        getLatLng(sharedLocation))))
                .toList();

        disposable.add(
                single
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(data -> handleAvatars(data), Throwable::printStackTrace));
    }

    private void handleAvatars(List<MarkerModel> list) {
        // Replaces the previous markers. Each marker view is inflated, measured unconstrained,
        // laid out at its natural size and drawn, background first, into an ARGB_8888 bitmap used
        // as the marker icon.
        clearAvatarMarkers();
        if (mMap != null) {
            for (int i = 0; i < list.size(); i++) {
                MarkerModel model = list.get(i);
                LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View marker = inflater.inflate(R.layout.item_marker, null);
                CircleImageView imageView = marker.findViewById(com.mm.hollieguard.R.id.avatar);
                imageView.setImageDrawable(model.getDrawable());
                marker.measure(0, 0);
                marker.layout(0, 0, marker.getMeasuredWidth(), marker.getMeasuredHeight());
                marker.buildDrawingCache();
                Bitmap bitmap = Bitmap.createBitmap(marker.getMeasuredWidth(),
                        marker.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
                marker.getBackground().draw(canvas);
                marker.draw(canvas);

                MarkerOptions options = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .position(model.getLatLng());

                Marker marker1 = mMap.addMarker(options);
                // Both the Marker and its options are kept: markers for clearAvatarMarkers and the
                // count check, options for addAvatarMarkers.
                avatarMarkers.add(marker1);
                avatarMarkerOptions.add(options);

            }
        }
    }

    /**
     * The size of this list tells checkShareLocationData whether others are sharing.
     */
    private final List<Marker> avatarMarkers = new ArrayList<>();
    private final List<MarkerOptions> avatarMarkerOptions = new ArrayList<>();

    private void addAvatarMarkers() {
        // Adds a marker to the map for each stored option when the map is ready.
        if (!avatarMarkerOptions.isEmpty() && mMap != null) {
            for (int i = 0; i < avatarMarkerOptions.size(); i++) {
                mMap.addMarker(avatarMarkerOptions.get(i));
            }
        }
    }

    private void clearAvatarMarkers() {
        // Removes every marker from the map and empties both lists.
        for (int i = 0; i < avatarMarkers.size(); i++) {
            avatarMarkers.get(i).remove();
        }
        avatarMarkers.clear();
        avatarMarkerOptions.clear();
    }


    private LatLng getLatLng(SharedLocation location) {
        // A missing event, signal, latitude or longitude places the marker at (0,0).
        if (location.getEvent() == null) {
            return new LatLng(0, 0);
        }
        if (location.getEvent().getLatest_event_location_signal() == null) {
            return new LatLng(0, 0);
        }
        LatestEventLocationSignal signal = location.getEvent().getLatest_event_location_signal();

        if (signal.getLatitude() == null || signal.getLongitude() == null) {
            return new LatLng(0, 0);
        }

        return new LatLng(signal.getLatitude(), signal.getLongitude());
    }

    private String getAvatarLink(SharedLocation location) {
        // Returns an empty link when the event or its user is missing.
        if (location.getEvent() == null) {
            return "";
        }
        if (location.getEvent().getUser() == null) {
            return "";
        }
        return location.getEvent().getUser().getAvatar();
    }

    private void hideSharedViews() {
        // Hides the row only when both views exist and the tutorial does not require the
        // live-sharing row.
        if (shareAnchor == null || shareLocationRow == null) return;
        if (!TutorialPresenter.getInstance().getHaveToShowLiveSharingActive()) {
            shareLocationRow.setVisibility(View.GONE);
            shareAnchor.setVisibility(View.GONE);
        }
    }

    private void animateView(boolean show, int startPoint, int endPointFromXml, int endPoint) {
        // Show path, for example start 40 px and end 100 px: the margin becomes 40, so the view
        // drops 60 px in the layout, and the animation starts 60 px higher (offset −60) and slides
        // down over 500 ms.
        if (show) {
            TranslateAnimation animation = new TranslateAnimation(
                    0,
                    0,
                    startPoint - endPoint,
                    0);

            animation.setDuration(500);

            shakeToActivateTextView.startAnimation(animation);


            setViewBottomMargin(startPoint);
        } else {
            // Hide path: the arguments are passed in a different order to animateMoveDown, whose
            // trace follows there.
            animateMoveDown(endPointFromXml, startPoint, endPoint);
        }

    }

    private void setViewBottomMargin(int startPoint) {
        // The hint view must sit in a RelativeLayout, or this cast throws.
        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) shakeToActivateTextView.getLayoutParams();
        lParams.bottomMargin = startPoint;
        shakeToActivateTextView.setLayoutParams(lParams);
    }

    private void animateMoveDown(final int startPoint, final int endPoint, int defaultEndPoint) {
        Log.d("utils", "animateSubmitButton: isChecked = " + false
                + ", startPoint = " + startPoint
                + ", endPoint = " + endPoint);
        // With the example values (startPoint 100, endPoint 40, defaultEndPoint 100) the view
        // slides 60 px up, since the Y offset is 40 − 100 = −60.
        final TranslateAnimation animation = new TranslateAnimation(
                0,
                0,
                0,
                endPoint - defaultEndPoint);

        animation.setDuration(500);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the animation ends, the 100 px margin is applied and the animation cleared,
                // so the view stays at the raised position.
                setViewBottomMargin(startPoint);
                shakeToActivateTextView.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        shakeToActivateTextView.startAnimation(animation);
    }
}
