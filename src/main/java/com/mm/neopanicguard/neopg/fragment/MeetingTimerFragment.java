/*
 * Shows a running meeting timer and lets the user extend the meeting, cancel it or return home.
 * Each of these requests goes to the host through OnMeetingTimerInteractionListener. The timer
 * value arrives by broadcast: a receiver registered in onResume and unregistered in onStop stores
 * the latest seconds and shows them as hours, minutes and seconds. The extension actions first
 * check connectivity, then refuse any extension that would push the stored seconds past one day.
 * newInstance builds the MeetingTimerFragment_ subclass, which reads the arguments and binds the
 * views and click handlers that these methods use.
 */
package com.mm.neopanicguard.neopg.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.activity.MainActivity;
import com.mm.neopanicguard.neopg.util.BottomBarStateListener;
import com.mm.neopanicguard.neopg.util.Utils;

public class MeetingTimerFragment
        extends Fragment implements BottomBarStateListener {

    /**
     * These keys must match the constants in MeetingTimerFragment_, which is where the bundle is
     * actually read.
     */
    private static final String SECONDS_PARAM = "SECONDS_PARAM";
    private static final String MANDOWN_PARAM = "MANDOWN_PARAM";
    private static final String MINUTE_PARAM = "MINUTE_PARAM";
    private static final String HOUR_PARAM = "HOUR_PARAM";

    String time = "00:00:00";
    boolean mandownFlag;
    int secondsParam, minuteParam, hourParam;

    /**
     * Holds the last value received by broadcast and stays 0 until the first one arrives.
     * checkTime measures each extension against it.
     */
    private int seconds = 0;
    TextView timerTextViewMinutes, timerTextViewHours, timerTextViewSeconds;
    View timerTextRoot;
    Button btnDone;

    void add5Min() {
        // The connectivity check comes first, so an offline user sees the connection error and not
        // the time-limit toast. The host is told to add minutes only when both checks pass.
        if (isNetworkUnavailable())
            return;
        if (checkTime(5))
            return;
        meetingInteraction.onTimerUpdate(5);
    }

    void add15min() {
        if (isNetworkUnavailable())
            return;
        if (checkTime(15))
            return;
        meetingInteraction.onTimerUpdate(15);
    }

    void add1hour() {
        if (isNetworkUnavailable())
            return;
        if (checkTime(60))
            return;
        meetingInteraction.onTimerUpdate(60);
    }

    // Meetings may not run longer than one day
    private boolean checkTime(int minute) {
        // Example: with 85,800 seconds stored (23 h 50 min), adding 15 minutes gives 86,700. That
        // is above 86,400, so the toast shows and true is returned. Adding 5 minutes gives 86,100,
        // which passes. A total of exactly 86,400 is allowed.
        if (seconds + minute * 60 > 24 * 60 * 60) {
            Toast.makeText(getActivity(), getString(R.string.max_time_meeting),
                    Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    void cancelMeeting() {
        if (isNetworkUnavailable())
            return;
        meetingInteraction.onMeetingCancelEvent();
    }

    void initViews() {
        // With no attached activity there is no window or action bar to change. The cast below
        // requires the host to be an AppCompatActivity.
        if (getActivity() == null)
            return;
        // Keeps the soft keyboard hidden while this screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
    }

    /**
     * Stores only the seconds and the flag, so hourParam and minuteParam keep their default of 0.
     * The other overload stores hour and minute instead and leaves secondsParam at 0.
     */
    public static Fragment newInstance(final int secondsToMeetingTimer, boolean mandownFlag) {
        MeetingTimerFragment meetingTimerFragment = new MeetingTimerFragment_();

        Bundle args = new Bundle();
        args.putInt(SECONDS_PARAM, secondsToMeetingTimer);
        args.putBoolean(MANDOWN_PARAM, mandownFlag);

        meetingTimerFragment.setArguments(args);
        return meetingTimerFragment;
    }


    public static Fragment newInstance(int hour, int min, boolean mandownFlag) {
        MeetingTimerFragment meetingTimerFragment = new MeetingTimerFragment_();

        Bundle args = new Bundle();
        args.putInt(HOUR_PARAM, hour);
        args.putInt(MINUTE_PARAM, min);
        args.putBoolean(MANDOWN_PARAM, mandownFlag);

        meetingTimerFragment.setArguments(args);
        return meetingTimerFragment;
    }


    void goToHome() {
        // Skips the callback when the fragment is no longer attached, for example when a click is
        // delivered after removal.
        if (!isAdded())
            return;
        meetingInteraction.onMeetingGoToHome();
    }

    OnMeetingTimerInteractionListener meetingInteraction;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener. If it does not, the cast failure is only printed
        // and meetingInteraction keeps its old value, which is null on a first attach.
        try {
            meetingInteraction = (OnMeetingTimerInteractionListener) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStateChanged(boolean expand) {
        int marginCreateMeetingButton = getResources().getDimensionPixelSize(R.dimen.btn_done_margin_bottom);
        int bottomMarginExpanded = getResources().getDimensionPixelSize(R.dimen.btn_done_margin_bottom_sticky);
        int bottomMarginCollapsed = getResources().getDimensionPixelSize(R.dimen.btn_done_margin_bottom_sticky);
        // btnDone is null before the views are bound and after onDestroyView, and the animation is
        // skipped in those cases.
        if (btnDone == null)
            return;
        Utils.animateButton(btnDone, expand, marginCreateMeetingButton, bottomMarginExpanded, bottomMarginCollapsed);
    }

    public interface OnMeetingTimerInteractionListener {
        void onMeetingTimeOver(Boolean timeOut);

        void onTimerUpdate(int mins);

        void onMeetingCancelEvent();

        void onMeetingGoToHome();
    }

    protected boolean isNetworkUnavailable() {
        // Returns true without a dialog when there is no activity or no ConnectivityManager. The
        // error dialog appears only when no active network is reported. Any non-null NetworkInfo
        // counts as available, whatever its connection state.
        if (getActivity() == null)
            return true;
        ConnectivityManager connMgr = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null)
            return true;
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null) {
            Utils.showErrorDialog(getActivity(), getString(R.string.lost_data_connection));
            return true;
        }
        return false;
    }

    MeetingProgressReceiver meetingProgressReceiver;
    boolean isMeetingProgressReceiverRegistered = false;

    public class MeetingProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // seconds is stored even when the time extra is missing, defaulting to 0, so checkTime
            // sees the latest broadcast. The display changes only when time is present.
            time = intent.getStringExtra("time");
            seconds = intent.getIntExtra("seconds", 0);
            if (time != null) {
                timerTextRoot.setVisibility(View.VISIBLE);
                // Example: 3,725 seconds gives 1 hour, then 125 / 60 = 2 minutes and 5 seconds,
                // shown as 01, 02 and 05.
                int hourInt = seconds / 3600;
                int minInt = (seconds % 3600) / 60;
                int secInt = seconds % 60;
                timerTextViewHours.setText(String.format("%02d", hourInt));
                timerTextViewMinutes.setText(String.format("%02d", minInt));
                timerTextViewSeconds.setText(String.format("%02d", secInt));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop is what clears this field. The null check stops a resume after a pause without
        // onStop from registering a second receiver.
        if (meetingProgressReceiver == null) {
            meetingProgressReceiver = new MeetingProgressReceiver();
            if (getActivity() == null)
                return;
            getActivity().registerReceiver(meetingProgressReceiver,
                    new IntentFilter("com.mm.neopanicguard.neopg.MEETING_INTENT"));
            isMeetingProgressReceiverRegistered = true;
        }
        // Requires the host to be a MainActivity, which is told to send bottom bar state changes
        // to onStateChanged.
        if (getActivity() != null)
            ((MainActivity) getActivity()).setBottomBarStateListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Clearing the field lets the next onResume register a fresh receiver. If
            // unregistering throws, the field is still cleared.
            if (meetingProgressReceiver != null) {
                if (getActivity() == null)
                    return;
                getActivity().unregisterReceiver(meetingProgressReceiver);
                meetingProgressReceiver = null;
            }
        } catch (Exception e) {
            meetingProgressReceiver = null;
        }
    }
}
