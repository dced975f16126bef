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
        /** The meetings started (id, mandown, notes, timer in seconds, status: running or cancelled, created_at and ends in ms); meeting is the running one. */
        public final List<Map<String, String>> meetings = Collections.synchronizedList(new ArrayList<>());
        public volatile Map<String, String> meeting;
        /** The credential reset types asked for (1 email, 2 password, 3 PIN). */
        public final List<String> resetRequests = Collections.synchronizedList(new ArrayList<>());
        /** GPS trackers added (user/addDevice): id, name, created_at, device_type_id, configuration (field → value). */
        public final List<Map<String, Object>> trackers = Collections.synchronizedList(new ArrayList<>());
        /** Profile fields (gender, hair_colour, vehicle_make …) and additional fields by name, as last saved. */
        public final Map<String, String> profile = Collections.synchronizedMap(new LinkedHashMap<>());
        public final Map<String, String> additionalFields = Collections.synchronizedMap(new LinkedHashMap<>());
        /** The avatar's address (null when none) and its image; when a requested account deletion falls due; data downloads asked for. */
        public volatile String avatar;
        public volatile byte[] avatarImage;
        public volatile String deleteAccountAt;
        public volatile int dataRequests;
        /** The device (ANDROID_ID) of the last login, told to the next login as "imei"; whether the next login must set a new password. */
        public volatile String deviceId = "";
        public volatile boolean passwordUpdate;
        /** Incident reports: the submitted form fields, id, and media (name to bytes). */
        public final List<Map<String, Object>> reports = Collections.synchronizedList(new ArrayList<>());
        /** Reports of the older report screen (user_document): form fields and the number of files. */
        public final List<Map<String, Object>> documents = Collections.synchronizedList(new ArrayList<>());
        /** App reviews (user/addReview): rate, text, like_follow_up, anonymously. */
        public final List<Map<String, String>> reviews = Collections.synchronizedList(new ArrayList<>());
        /** The alert chat's conversation sid (null until the channel is made). */
        public volatile String chatSid;
        // Sign-up and subscription (RegistrationApi).
        /** The hash a profile update must carry; each update issues the next. */
        public String profileHash = "";
        /** The access or coupon code given at sign-up. */
        public String couponCode = "";
        /** 1: the user needs no plan (login says so, registration skips the plans). */
        public int skipPayment = 1;
        /** Orders, newest first: the fields of user/ordersHistory, plus "cancelled". */
        public final List<Map<String, Object>> orders = Collections.synchronizedList(new ArrayList<>());
        /** The plan's end ("yyyy-MM-dd HH:mm:ss" UTC, empty for none) and a start still to come (same form). */
        public volatile String subscriptionActiveUntil = "";
        public volatile String subscriptionStart = "";
        /** Check-ins sent (location_address, latitude, longitude). */
        public final List<Map<String, String>> checkins = Collections.synchronizedList(new ArrayList<>());
        /** How many users this user may invite onto their plan, and the invites (id, names, email, mobile, is_registered). */
        public int inviteLimit = 3;
        public final List<Map<String, Object>> invites = Collections.synchronizedList(new ArrayList<>());
    }

    /** Verification SMS sent (RegistrationApi): verification_id, mobile_number, code, verified ("true" once checked). */
    public final List<Map<String, String>> smsSent = Collections.synchronizedList(new ArrayList<>());
    /** The reCAPTCHA secret that siteverify accepts: the one the app is built with. */
    public volatile String recaptchaSecret = "YOUR_RECAPTCHA_SECRET_KEY";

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
