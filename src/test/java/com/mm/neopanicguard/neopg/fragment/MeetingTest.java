package com.mm.neopanicguard.neopg.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mm.neopanicguard.neopg.AppTest;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.service.MeetingTimerService_;
import com.mm.neopanicguard.neopg.service.NotificationsService;
import com.mm.neopanicguard.neopg.service.NotificationsServiceKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.Map;

/**
 * Timed meetings from the main screen's meeting tab: started, extended, cancelled with the PIN, run
 * out, watched by man-down, and their reminders.
 */
public class MeetingTest extends AppTest {

    private ServiceController<MeetingTimerService_> countdown;

    /** The phone's speaker: the beep the app plays when a meeting runs out. */
    @Before
    public void speaker() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.beep), new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void stopCountdown() {
        if (countdown != null) {
            countdown.destroy();
        }
    }

    @Test
    public void startsAMeetingThatHomeShowsAndTheTimerCountsDown() throws Exception {
        Activity main = openMainScreen().get();
        main.findViewById(R.id.btn_meeting).performClick();
        Fragment duration = top(main);
        pick(duration, 0, 0);
        assertEquals(main.getString(R.string.set_time), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(duration, top(main));

        startMeeting(main, 1, 30, "Coffee with Sam at the station");
        Map<String, String> meeting = meeting();
        assertEquals("5400", meeting.get("timer"));
        assertEquals("Coffee with Sam at the station", meeting.get("notes"));
        assertEquals("0", meeting.get("mandown"));

        openTimer(main);
        waitUntil("the timer to count", () -> "29".equals(text(main, R.id.textViewMinutes)));
        assertEquals("01", text(main, R.id.textViewHours));
    }

    @Test
    public void extendingTheMeetingUpdatesTheServerAndTheTimer() throws Exception {
        Activity main = startMeeting(openMainScreen().get(), 0, 30, "");
        Fragment timer = openTimer(main);
        for (int button : new int[] {R.id.add5m_button, R.id.add15m_button, R.id.add1h_button}) {
            timer.requireView().findViewById(button).performClick();
            waitUntil("the countdown to be extended", this::runCountdown);
        }
        waitUntil("the server to extend the meeting", () -> "6600".equals(meeting().get("timer")));
        waitUntil("the timer to show it", () -> "49".equals(text(main, R.id.textViewMinutes)));
        assertEquals("01", text(main, R.id.textViewHours));
    }

    @Test
    public void cancellingWithThePinEndsTheMeetingAndItsReminders() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Activity main = startMeeting(openMainScreen().get(), 1, 0, "");
        assertEquals(2, alarms().getScheduledAlarms().size());
        openTimer(main).requireView().findViewById(R.id.button_cancel_meeting).performClick();
        waitUntil("are you safe", () -> dialog(main, "NewAreYouSafeNowDialog") != null);
        ((AlertDialog) ((DialogFragment) dialog(main, "NewAreYouSafeNowDialog")).requireDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the PIN screen", () -> dialog(main, "PIN_FRAGMENT_TAG") != null);
        View pin = dialog(main, "PIN_FRAGMENT_TAG").requireView();
        ((EditText) pin.findViewById(R.id.pin_edit_text)).setText("2503");
        pin.findViewById(R.id.pin_ok_button).performClick();

        waitUntil("the server to cancel the meeting", () -> server.state.findByEmail("jane@example.com").meeting == null);
        assertEquals("cancelled", server.state.findByEmail("jane@example.com").meetings.get(0).get("status"));
        assertEquals(MeetingTimerService_.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        waitUntil("home without the meeting", () -> top(main) instanceof HomeFragment
                && main.findViewById(R.id.rl_meeting_button).getVisibility() != View.VISIBLE);
    }

    @Test
    public void aMeetingThatRunsOutRaisesTheAlarm() throws Exception {
        Activity main = startMeeting(openMainScreen().get(), 0, 1, "");
        awaitAlarm(75);
        assertEquals(String.valueOf(Storage.TriggerType.Meeting.value), events().get(0).get("type_trigger"));
        assertEquals(Storage.AppState.ALARM, Session.appState);
        waitUntil("the alert screen", () -> dialog(main, "PersonalStealthAlertFragment") != null || dialog(main, "DeterrentAlertFragment") != null);
    }

    @Test
    public void anImpactDuringAManDownMeetingRaisesTheManDownAlarm() throws Exception {
        Activity main = startManDownMeeting();
        Thread.sleep(5500); // the impact detector ignores its first five seconds
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        for (float x : new float[] {0f, 300f}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, 0f, 9.8f}).build());
        }
        waitUntil("the alarm", () -> !events().isEmpty());
        assertEquals(String.valueOf(Storage.TriggerType.Mandown.value), events().get(0).get("type_trigger"));
    }

    @Test
    public void lyingStillThroughAManDownMeetingRaisesTheManDownAlarm() throws Exception {
        server.settings().addProperty("non_movement_minutes", 1);
        startManDownMeeting();
        awaitAlarm(75);
        assertEquals(String.valueOf(Storage.TriggerType.Mandown.value), events().get(0).get("type_trigger"));
    }

    @Test
    public void remindersComeTenMinutesAndOneMinuteBeforeTheEnd() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        long start = System.currentTimeMillis();
        startMeeting(openMainScreen().get(), 0, 30, "");
        List<ShadowAlarmManager.ScheduledAlarm> reminders = alarms().getScheduledAlarms();
        assertEquals(2, reminders.size());
        ShadowAlarmManager.ScheduledAlarm tenMinutes = reminders.get(0).triggerAtTime < reminders.get(1).triggerAtTime ? reminders.get(0) : reminders.get(1);
        assertEquals(start + 20 * 60_000, tenMinutes.triggerAtTime, 15_000);
        assertEquals(start + 29 * 60_000, reminders.get(reminders.indexOf(tenMinutes) ^ 1).triggerAtTime, 15_000);

        alarms().fireAlarm(tenMinutes);
        Intent reminder = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!NotificationsService.class.getName().equals(reminder.getComponent().getClassName())) {
            reminder = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        Robolectric.buildService(NotificationsService.class, reminder).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> NotificationsServiceKt.MEETING_NOTIFICATION_CHANNEL_ID.equals(n.getChannelId())).findFirst().get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.meeting_time_expires_10_min),
                shadowOf(shown).getContentText().toString());
    }

    /** A one-hour meeting with man-down switched on, from the main screen. */
    private Activity startManDownMeeting() throws Exception {
        Activity main = openMainScreen().get();
        main.findViewById(R.id.btn_meeting).performClick();
        ((Switch) top(main).requireView().findViewById(R.id.meeting_mandown_switch)).setChecked(true);
        startMeeting(main, 1, 0, "Site visit, alone");
        assertEquals("1", meeting().get("mandown"));
        return main;
    }

    /** Waits up to this many seconds for the alarm event on the server. */
    private static void awaitAlarm(int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (events().isEmpty()) {
            assertTrue("no alarm", System.currentTimeMillis() < end);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** Home's meeting button, once the countdown ticks: the running meeting's timer screen. */
    private static Fragment openTimer(Activity main) {
        waitUntil("home to show the meeting", () -> main.findViewById(R.id.rl_meeting_button) != null
                && main.findViewById(R.id.rl_meeting_button).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.rl_meeting_button).performClick();
        waitUntil("the timer screen", () -> top(main) instanceof MeetingTimerFragment);
        return top(main);
    }

    private static Map<String, String> meeting() {
        return server.state.findByEmail("jane@example.com").meeting;
    }

    private static List<Map<String, String>> events() {
        return server.state.findByEmail("jane@example.com").events;
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** The fragment shown under this tag, or null. */
    private static Fragment dialog(Activity main, String tag) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment fragment = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isAdded() ? fragment : null;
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
