package com.mm.neopanicguard.neopg.fragment;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mm.neopanicguard.neopg.R;

/**
 * Second step of starting a meeting: the user may add notes (who they meet, where), then starts
 * the meeting. The duration and the man-down choice come from the first step (MeetingFragment)
 * as arguments; the host activity, an OnMeetingStart, sends the meeting to the server and starts
 * the countdown. The subclass MeetingNoteFragment_ inflates the layout and binds the views.
 */
public class MeetingNoteFragment extends Fragment {

    public interface OnMeetingStart {
        void onMeetingStartEvent(int hours, int minutes, boolean mandown, String notes);
    }

    int hour;
    int min;
    boolean mandown;

    EditText notesEditText;
    Button btnSubmit;

    public static Fragment newInstance(int hours, int minutes, boolean manDown) {
        return MeetingNoteFragment_.builder()
                .hour(hours)
                .min(minutes)
                .mandown(manDown)
                .build();
    }

    /**
     * Shows the chosen duration on the start button, e.g. "Start meeting (1 h 30 min)".
     */
    void initView() {
        if (btnSubmit != null) {
            btnSubmit.setText(getString(R.string.start_meeting_for, hour, min));
        }
    }

    /**
     * The keyboard's done key starts the meeting as the button does.
     */
    void setupEdittex() {
        if (notesEditText == null) {
            return;
        }
        notesEditText.setHint(R.string.meeting_notes_hint);
        notesEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        notesEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                startMeeting();
                return true;
            }
            return false;
        });
    }

    /**
     * Closes this step and hands the meeting to the host. The button is disabled first, so a
     * second tap cannot create a second meeting.
     */
    void startMeeting() {
        if (!isAdded()) {
            return;
        }
        if (btnSubmit != null) {
            btnSubmit.setEnabled(false);
        }
        String notes = notesEditText != null ? notesEditText.getText().toString().trim() : "";
        hideKeyboard();
        OnMeetingStart host = getActivity() instanceof OnMeetingStart ? (OnMeetingStart) getActivity() : null;
        close();
        if (host != null) {
            host.onMeetingStartEvent(hour, min, mandown, notes);
        }
    }

    /**
     * Back to the duration step.
     */
    void onBack() {
        hideKeyboard();
        close();
    }

    private void close() {
        FragmentManager fm = getParentFragmentManager();
        int count = fm.getBackStackEntryCount();
        // MainActivity adds this step on the back stack under the fragment's class name.
        if (!fm.isStateSaved() && count > 0 && getClass().getSimpleName().equals(fm.getBackStackEntryAt(count - 1).getName())) {
            fm.popBackStack();
        } else {
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    private void hideKeyboard() {
        View view = getView();
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
