package com.mm.neopanicguard.neopg.activity;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.Const;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.login.LoginData;
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialAppScreen;
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialPresenter;
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialView;
import com.mm.neopanicguard.neopg.util.Utils;
import com.mm.neopanicguard.neopg.video.CameraManager;

/**
 * Alert screen of the "deterrent" profile: it shows openly that an alert is running, whose
 * account raised it, whether the location is being sent (GPS on) and whether evidence video is
 * being recorded or sent, with the user's photo. Tapping the cancel area starts the are-you-safe /
 * PIN sequence of BaseAlertFragment. The alert tutorial runs its pages on this screen.
 * DeterrentAlertFragment_ inflates activity_alert, binds the views and calls initMap,
 * afterViews, redrawIcons, updateAvatar and initViews in that order.
 */
public class DeterrentAlertFragment extends BaseAlertFragment implements TutorialAppScreen {

    TextView videoSendingTextView;
    TextView account_name_text_view;
    TextView alert_text_view;
    TextView gps_text_view;
    TextView video_text_view;
    LinearLayout video_text_layout;
    ImageView avatarImageView;

    /**
     * A null trigger type leaves TRIGGER_TYPE out of the arguments, as for the personal and
     * stealth screen; the subclass is returned so that the views get bound.
     */
    public static DeterrentAlertFragment getInstance(Storage.TriggerType type, boolean mandown) {
        Bundle b = new Bundle();
        b.putBoolean("mandown", mandown);
        if (type != null) {
            b.putInt("TRIGGER_TYPE", type.value);
        }
        DeterrentAlertFragment fragment = new DeterrentAlertFragment_();
        fragment.setArguments(b);
        return fragment;
    }

    void initViews() {
        if (account_name_text_view != null) {
            account_name_text_view.setText(accountName());
        }
        if (alert_text_view != null) {
            alert_text_view.setText(Session.appState == Storage.AppState.TEST_ALARM ? R.string.test_alert_running : R.string.alert_running);
        }
        // Recording starts or stops on other threads; the texts follow it on the UI thread.
        if (cameraManager != null) {
            cameraManager.setObserver(() -> {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(this::redrawIcons);
                }
            });
        }
        if (TutorialPresenter.getInstance().isAlertFlow()) {
            showNextPage();
        }
    }

    /**
     * Brings the location and video lines up to date: whether GPS is on, and whether video is off,
     * being recorded or being sent.
     */
    void redrawIcons() {
        if (gps_text_view != null) {
            gps_text_view.setText(isGpsOn() ? R.string.alert_gps_on : R.string.alert_gps_off);
        }
        boolean videoEnabled = Session.PROFILE_VIDEORECORDING && Const.VIDEO_RECORDING;
        if (video_text_layout != null) {
            video_text_layout.setVisibility(videoEnabled ? View.VISIBLE : View.GONE);
        }
        int state = cameraManager != null ? cameraManager.getRecordingState() : CameraManager.STATE_IDLE;
        if (video_text_view != null) {
            video_text_view.setText(!videoEnabled ? R.string.alert_video_off
                    : state == CameraManager.STATE_RECORDING ? R.string.alert_video_recording : R.string.alert_video_on);
        }
        if (videoSendingTextView != null) {
            videoSendingTextView.setVisibility(state == CameraManager.STATE_UPLOADING ? View.VISIBLE : View.GONE);
            videoSendingTextView.setText(R.string.alert_video_sending);
        }
    }

    void updateAvatar() {
        if (avatarImageView != null && Session.getInstance().getLoginResponse() != null) {
            Utils.loadAvatarInto(avatarImageView);
        }
    }

    void cancelAlert() {
        onBackPressed();
    }

    void cancelAlertWithTextView() {
        onBackPressed();
    }

    @Override
    public void showNextPage() {
        TutorialPresenter.getInstance().setSource(requireActivity());
        View tutorialView = getView() != null ? getView().findViewById(R.id.tutorialView) : null;
        if (tutorialView instanceof TutorialView) {
            TutorialPresenter.getInstance().setTutorialView((TutorialView) tutorialView, this);
        }
        TutorialPresenter.getInstance().setAppScreen(this);
    }

    @Override
    public void onDestroyView() {
        if (cameraManager != null) {
            cameraManager.setObserver(null);
        }
        super.onDestroyView();
    }

    private String accountName() {
        if (Session.getInstance().getLoginResponse() == null || Session.getInstance().getLoginResponse().getLoginData() == null) {
            return "";
        }
        LoginData data = Session.getInstance().getLoginResponse().getLoginData();
        String name = ((data.getFirstname() != null ? data.getFirstname() : "") + " "
                + (data.getLastname() != null ? data.getLastname() : "")).trim();
        return TextUtils.isEmpty(name) && data.getEmail() != null ? data.getEmail() : name;
    }

    private boolean isGpsOn() {
        LocationManager locationManager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
