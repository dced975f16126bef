/*
 * Part of the backend stand-in (see StubServer): timed meetings — create (duration in seconds,
 * notes, man-down), extend, cancel. The running meeting is also returned at login in the "state"
 * JSON under "Meeting", with the time its alert is due.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

public class MeetingApi {

    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(StubServer s) {
        s.user("POST", "event/meeting/create", r -> create(r));
        s.user("POST", "event/meeting/update", r -> {
            Map<String, String> meeting = r.user.meeting;
            if (meeting == null) {
                return CoreApi.failure("No meeting is running");
            }
            int added = seconds(r.param("timer"));
            // The app sends each extension on a thread of its own: two may come at once.
            synchronized (meeting) {
                meeting.put("timer", String.valueOf(Integer.parseInt(meeting.get("timer")) + added));
                meeting.put("ends", String.valueOf(Long.parseLong(meeting.get("ends")) + added * 1000L));
                progress(r.user, meeting);
            }
            return CoreApi.success();
        });
        s.user("GET", "event/meeting/cancel", r -> {
            if (r.user.meeting == null) {
                return CoreApi.failure("No meeting is running");
            }
            r.user.meeting.put("status", "cancelled");
            r.user.meeting = null;
            r.user.progress.remove("Meeting");
            return CoreApi.success();
        });
    }

    private static JsonObject create(StubServer.Request r) throws StubServer.Status {
        if (r.user.meeting != null) {
            return CoreApi.failure("A meeting is already running");
        }
        int timer = seconds(r.param("timer"));
        if (timer <= 0) {
            return CoreApi.failure("The meeting needs a duration");
        }
        Map<String, String> meeting = new LinkedHashMap<>();
        String id = String.valueOf(r.user.meetings.size() + 1);
        meeting.put("id", id);
        meeting.put("mandown", r.param("mandown", "0"));
        meeting.put("notes", r.param("notes", ""));
        meeting.put("timer", String.valueOf(timer));
        meeting.put("status", "running");
        meeting.put("created_at", String.valueOf(System.currentTimeMillis()));
        meeting.put("ends", String.valueOf(System.currentTimeMillis() + timer * 1000L));
        r.user.meetings.add(meeting);
        r.user.meeting = meeting;
        progress(r.user, meeting);
        JsonObject response = CoreApi.success();
        response.addProperty("meeting_id", id);
        return response;
    }

    /** The login state's "Meeting" entry: times in UTC, as the app parses them. */
    private static void progress(State.User user, Map<String, String> meeting) {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("event_id", Integer.parseInt(meeting.get("id")));
        state.put("alert_time", utc(Long.parseLong(meeting.get("ends"))));
        state.put("created_at", utc(Long.parseLong(meeting.get("created_at"))));
        state.put("mandown", Integer.parseInt(meeting.get("mandown")));
        user.progress.put("Meeting", state);
    }

    private static String utc(long millis) {
        return LocalDateTime.ofEpochSecond(millis / 1000, 0, ZoneOffset.UTC).format(UTC);
    }

    private static int seconds(String value) throws StubServer.Status {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new StubServer.Status(400, CoreApi.failure("Not a number of seconds: " + value));
        }
    }
}
