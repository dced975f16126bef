package com.mm.neopanicguard.neopg.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.objects.Mandown;
import com.mm.neopanicguard.neopg.util.Utils;

/**
 * First step of a meeting: the user picks how long it lasts (hours and minutes, up to 23:59) and,
 * when the account has man-down for meetings, whether man-down watches the phone meanwhile.
 * <p>
 * The choice goes to timerSetListener, or to the host activity when that is a TimerSetListener
 * (the meeting tab). Started from a journey (newInstance(true)) the fragment only picks the
 * meeting that goes with the journey: getMeetingData() then hands the choice over in the form
 * ActionActivity reads from its start intent.
 */
public class MeetingFragment extends Fragment {

    private static final String ARG_IS_JOURNEY = "isJourney";
    private static final int DEFAULT_MINUTES = 30;

    public interface TimerSetListener {
        void onTimerSet(int hours, int minutes, boolean isManDown, String message);
    }

    private TimerSetListener timerSetListener;

    private NumberPicker hoursPicker;
    private NumberPicker minutesPicker;
    private Switch mandownSwitch;

    private int hours = 0;
    private int minutes = DEFAULT_MINUTES;
    private boolean mandown = false;
    private boolean mandownRead = false;

    public static MeetingFragment newInstance() {
        return newInstance(false);
    }

    public static MeetingFragment newInstance(boolean isJourney) {
        MeetingFragment fragment = new MeetingFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_JOURNEY, isJourney);
        fragment.setArguments(args);
        return fragment;
    }

    public TimerSetListener getTimerSetListener() {
        return timerSetListener;
    }

    public void setTimerSetListener(TimerSetListener timerSetListener) {
        this.timerSetListener = timerSetListener;
    }

    boolean isJourney() {
        return getArguments() != null && getArguments().getBoolean(ARG_IS_JOURNEY, false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_meeting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = view.findViewById(R.id.meeting_title_text_view);
        title.setText(isJourney() ? R.string.journey_meeting_duration_title : R.string.meeting_duration_title);

        hoursPicker = view.findViewById(R.id.meeting_hours_picker);
        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(23);
        hoursPicker.setValue(hours);

        minutesPicker = view.findViewById(R.id.meeting_minutes_picker);
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);
        minutesPicker.setValue(minutes);

        // Man-down is offered only when the account has it for meetings; it starts from the
        // user's man-down setting, or from the earlier choice when the view is recreated.
        mandownSwitch = view.findViewById(R.id.meeting_mandown_switch);
        if (Mandown.hasMandownInMeeting()) {
            mandownSwitch.setVisibility(View.VISIBLE);
            mandownSwitch.setChecked(mandownRead ? mandown : Storage.getInstance(requireContext()).getMandownEnabled());
        } else {
            mandownSwitch.setVisibility(View.GONE);
            mandownSwitch.setChecked(false);
        }

        Button setButton = view.findViewById(R.id.meeting_set_button);
        setButton.setOnClickListener(v -> onSetTimer());
    }

    @Override
    public void onDestroyView() {
        readViews();
        hoursPicker = null;
        minutesPicker = null;
        mandownSwitch = null;
        super.onDestroyView();
    }

    /** Keeps the choice in fields, so getMeetingData still works once the view is gone. */
    private void readViews() {
        if (hoursPicker != null) {
            hours = hoursPicker.getValue();
        }
        if (minutesPicker != null) {
            minutes = minutesPicker.getValue();
        }
        if (mandownSwitch != null) {
            mandown = mandownSwitch.getVisibility() == View.VISIBLE && mandownSwitch.isChecked();
            mandownRead = true;
        }
    }

    void onSetTimer() {
        readViews();
        TimerSetListener listener = timerSetListener;
        if (listener == null && getActivity() instanceof TimerSetListener) {
            listener = (TimerSetListener) getActivity();
        }
        // The meeting tab's host refuses a zero duration itself; a journey's listener does not,
        // so the check is made here for a journey.
        if (isJourney() && hours * 60 + minutes == 0) {
            Utils.showErrorDialog(requireActivity(), getString(R.string.set_time));
            return;
        }
        if (listener != null) {
            listener.onTimerSet(hours, minutes, mandown, "");
        }
    }

    /**
     * The chosen meeting under the keys ActionActivity reads from its start intent
     * ("meetingExtra" marks that a meeting is wanted). The meeting of a journey has no notes.
     */
    public Bundle getMeetingData() {
        readViews();
        Bundle options = new Bundle();
        options.putBoolean("meetingExtra", true);
        options.putInt("meetingExtraTimeHours", hours);
        options.putInt("meetingExtraTimeMinutes", minutes);
        options.putBoolean("meetingExtraMandown", mandown);
        options.putString("meetingExtraNotes", "");
        return options;
    }
}
