package com.mm.neopanicguard.neopg.activity;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.dialogs.NewAreYouSafeNowDialog;
import com.mm.neopanicguard.neopg.fragment.dialogs.NewPinCodeFragment;
import com.mm.neopanicguard.neopg.video.FlashlightManager_;

/**
 * The audible alarm: a looping siren and the flashing torch. It is shown over the alert screen
 * when the user triggers again while an alert runs, and by the test alarm from the drawer.
 * <p>
 * A real alarm is silenced only through the are-you-safe question and the PIN; the alert itself
 * goes on, and the screen underneath (kept on the back stack) comes back. A test alarm stops at
 * once and leaves the test state.
 */
public class AlarmFragment extends Fragment implements NewAreYouSafeNowDialog.OnUserAnswerListener,
        NewPinCodeFragment.OnPinEnterListener {

    private static final String ARG_IS_TEST = "isTest";
    private static final String BACK_STACK_NAME = "AlarmFragment";

    private MediaPlayer siren;

    public static AlarmFragment getInstance(boolean isTest) {
        AlarmFragment fragment = new AlarmFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_TEST, isTest);
        fragment.setArguments(args);
        return fragment;
    }

    boolean isTest() {
        return getArguments() != null && getArguments().getBoolean(ARG_IS_TEST, false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarm, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lies over the alert screen: touches must not reach it.
        view.setClickable(true);
        TextView title = view.findViewById(R.id.alarm_title_text_view);
        title.setText(isTest() ? R.string.test_alarm_title : R.string.alarm_title);
        TextView message = view.findViewById(R.id.alarm_message_text_view);
        message.setText(isTest() ? R.string.test_alarm_message : R.string.alarm_message);
        view.findViewById(R.id.alarm_stop_button).setOnClickListener(v -> onStopClicked());
        // Back would pop or close the alarm: a real one ignores it.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(!isTest()) {
            @Override
            public void handleOnBackPressed() {
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        startAlarm();
    }

    @Override
    public void onDestroy() {
        stopAlarm();
        super.onDestroy();
    }

    void startAlarm() {
        FlashlightManager_.getInstance_(requireContext()).init();
        FlashlightManager_.getInstance_(requireContext()).turnFlashingOn();
        if (siren == null) {
            Uri sound = Uri.parse("android.resource://" + requireContext().getPackageName() + "/" + R.raw.short_alarm_sound);
            siren = new MediaPlayer();
            try {
                siren.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                siren.setDataSource(requireContext(), sound);
                siren.setLooping(true);
                siren.prepare();
                siren.start();
            } catch (Exception e) {
                siren.release();
                siren = null;
            }
        }
    }

    void stopAlarm() {
        if (siren != null) {
            siren.release();
            siren = null;
        }
        if (getContext() != null) {
            FlashlightManager_.getInstance_(getContext()).turnFlashingOff();
        }
    }

    void onStopClicked() {
        if (isTest()) {
            close();
            return;
        }
        NewAreYouSafeNowDialog dialog = NewAreYouSafeNowDialog.newInstance(0);
        dialog.setOnUserAnswerListener(this);
        dialog.show(getParentFragmentManager(), "NewAreYouSafeNowDialog");
    }

    @Override
    public void onUserAnswer(boolean safe, int mode) {
        if (!safe || !isAdded()) {
            return;
        }
        String pin = Storage.getInstance(requireContext()).getPin();
        NewPinCodeFragment fragment = NewPinCodeFragment.newInstance(mode, false, pin);
        fragment.setOnPinEnterListener(this);
        getParentFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, "PIN_FRAGMENT_TAG")
                .addToBackStack("PIN_FRAGMENT_TAG")
                .commit();
    }

    /**
     * Either accepted PIN silences the alarm: after the duress PIN it must look as if the user
     * stopped it, and the alert goes on in both cases.
     */
    @Override
    public void onPinListener(boolean isDuress, boolean isTestAlert, int mode) {
        close();
    }

    /**
     * Silences the alarm and leaves the screen. A test alarm also ends the test state and, when it
     * has its own screen (AlarmActivity), closes it.
     */
    void close() {
        stopAlarm();
        if (isTest() && Session.appState == Storage.AppState.TEST_ALARM) {
            Session.appState = Storage.AppState.TRACK;
        }
        if (!isAdded()) {
            return;
        }
        if (getActivity() instanceof AlarmActivity) {
            getActivity().finish();
            return;
        }
        FragmentManager fm = getParentFragmentManager();
        if (!fm.isStateSaved() && fm.findFragmentByTag(BACK_STACK_NAME) == this) {
            fm.popBackStack(BACK_STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
