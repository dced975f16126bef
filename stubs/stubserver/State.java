/*
 * Part of the backend stand-in (see StubServer): what the server remembers, in memory — the
 * registered users, live tokens, the events, locations and device states each user sent, and a
 * log of the calls made.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class State {

    public static class User {
        public int id;
        public String email = "";
        public String password = "";
        public String countryCode = "";
        public String mobile = "";
        public String pin = "";
        public String firstname = "";
        public String lastname = "";
        public String createdAt = "2024-01-01 00:00:00";
        /** Date of birth, "yyyy-MM-dd"; its day and month ("ddMM") are the PIN that stops an alert. */
        public String dob = "";
        /** The journey, meeting and alert in progress, returned at login as the "state" JSON. */
        public final Map<String, Object> progress = new LinkedHashMap<>();
        public final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<>());
        public final List<Map<String, String>> locations = Collections.synchronizedList(new ArrayList<>());
        public final List<Map<String, String>> deviceStates = Collections.synchronizedList(new ArrayList<>());
        /** Evidence videos uploaded during alerts, by event id. */
        public final Map<String, byte[]> evidence = Collections.synchronizedMap(new LinkedHashMap<>());
        /** Saved places (user_place), each with id, name, address, latitude and longitude. */
        public final List<Map<String, Object>> places = Collections.synchronizedList(new ArrayList<>());
        /** The journeys started (form fields, plus id and status: running, ended or cancelled); journey is the running one. */
        public final List<Map<String, String>> journeys = Collections.synchronizedList(new ArrayList<>());
        public volatile Map<String, String> journey;
        /** Emergency contacts (id, name, email, mobile_country_code, mobile, phone, groups) and their groups (id, name, is_active). */
        public final List<Map<String, Object>> contacts = Collections.synchronizedList(new ArrayList<>());
        public final List<Map<String, Object>> groups = Collections.synchronizedList(new ArrayList<>());
        {
            // Every user has a default group, which new contacts join unless another is chosen.
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("id", "1");
            group.put("name", "Emergency contacts");
            group.put("is_active", 1);
            group.put("is_default", 1);
            groups.add(group);
        }
        /** Live location shares this user started: id, recipients (name, email, phone), duration (s, 0 = always), started (ms), stopped. */
        public final List<Map<String, Object>> shares = Collections.synchronizedList(new ArrayList<>());
        /** The credential reset types asked for (1 email, 2 password, 3 PIN). */
        public final List<String> resetRequests = Collections.synchronizedList(new ArrayList<>());
        /** Check-ins sent (location_address, latitude, longitude). */
        public final List<Map<String, String>> checkins = Collections.synchronizedList(new ArrayList<>());
        /** How many users this user may invite onto their plan, and the invites (id, names, email, mobile, is_registered). */
        public int inviteLimit = 3;
        public final List<Map<String, Object>> invites = Collections.synchronizedList(new ArrayList<>());
    }

    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new LinkedHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    public synchronized User addUser(String email, String password, String countryCode, String mobile, String pin) {
        User user = new User();
        user.id = users.size() + 1;
        user.email = email;
        user.password = password;
        user.countryCode = countryCode;
        user.mobile = mobile;
        user.pin = pin;
        users.add(user);
        return user;
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users);
    }

    public synchronized User findByEmail(String email) {
        for (User user : users) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    /** The user with this phone number; the country code is the dialling code ("44") or empty. */
    public synchronized User findByPhone(String countryCode, String mobile) {
        for (User user : users) {
            if (user.mobile.equals(mobile) && (countryCode == null || user.countryCode.equals(countryCode))) {
                return user;
            }
        }
        return null;
    }

    public synchronized String issueToken(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    public synchronized void revoke(String token) {
        tokens.remove(token);
    }

    public synchronized User userForToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    void log(String line) {
        log.add(line);
    }

    /** Each call served so far, as "METHOD path status". */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }
}
