package com.mm.neopanicguard.neopg.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mm.neopanicguard.neopg.AppTest;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.service.MeetingTimerService_;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** Timed meetings from the main screen's meeting tab: started, extended, cancelled, run out. */
public class MeetingTest extends AppTest {

    private ServiceController<MeetingTimerService_> countdown;

    @Test
    public void startsAMeetingThatHomeShowsAndTheTimerCountsDown() throws Exception {
        Activity main = openMainScreen().get();
        main.findViewById(R.id.btn_meeting).performClick();
        Fragment duration = top(main);
        pick(duration, 0, 0);
        assertEquals(main.getString(R.string.set_time), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(duration, top(main));

        Activity home = startMeeting(main, 1, 30, "Coffee with Sam at the station");
        Map<String, String> meeting = server.state.findByEmail("jane@example.com").meeting;
        assertEquals("5400", meeting.get("timer"));
        assertEquals("Coffee with Sam at the station", meeting.get("notes"));
        assertEquals("0", meeting.get("mandown"));

        waitUntil("home to show the meeting", () -> home.findViewById(R.id.rl_meeting_button).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.rl_meeting_button).performClick();
        waitUntil("the timer", () -> top(main) instanceof MeetingTimerFragment && "29".equals(text(main, R.id.textViewMinutes)));
        assertEquals("01", text(main, R.id.textViewHours));
    }

    @After
    public void stopCountdown() {
        if (countdown != null) {
            countdown.destroy();
        }
    }

    /** Picks the duration on the meeting tab's first step and taps Next. */
    private static void pick(Fragment duration, int hours, int minutes) {
        ((NumberPicker) duration.requireView().findViewById(R.id.meeting_hours_picker)).setValue(hours);
        ((NumberPicker) duration.requireView().findViewById(R.id.meeting_minutes_picker)).setValue(minutes);
        duration.requireView().findViewById(R.id.meeting_set_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** From the meeting tab: the duration, then the notes and Start; returns once the server has it and the countdown runs. */
    private Activity startMeeting(Activity main, int hours, int minutes, String notes) {
        if (!(top(main) instanceof MeetingFragment)) {
            main.findViewById(R.id.btn_meeting).performClick();
        }
        pick(top(main), hours, minutes);
        Fragment note = top(main);
        ((EditText) note.requireView().findViewById(R.id.notes_edit_text)).setText(notes);
        note.requireView().findViewById(R.id.submit_button).performClick();
        waitUntil("the meeting on the server", () -> server.state.findByEmail("jane@example.com").meeting != null);
        waitUntil("the countdown to start", this::runCountdown);
        return main;
    }

    /** Robolectric only records the starts of a service: runs those of the meeting countdown; whether there were any. */
    private boolean runCountdown() {
        boolean started = false;
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); i != null;
             i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            if (MeetingTimerService_.class.getName().equals(i.getComponent().getClassName())) {
                if (countdown == null) {
                    countdown = Robolectric.buildService(MeetingTimerService_.class, i).create();
                }
                countdown.withIntent(i).startCommand(0, 0);
                started = true;
            }
        }
        return started;
    }

    private static Fragment top(Activity main) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(Activity main, int id) {
        return ((TextView) top(main).requireView().findViewById(id)).getText().toString();
    }
}
