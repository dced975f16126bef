/*
 * Part of the backend stand-in (see StubServer): emergency contacts and their groups, live location
 * shares (a share's recipients who are users here see it through sessionState/signals), and the
 * safe places of safe_places.json beside this file.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ContactsApi {

    /** Share ids are unique across users, as recipients look shares up by id. */
    private static final AtomicInteger SHARE_IDS = new AtomicInteger();

    static void register(StubServer s) {
        s.user("GET", "user_emergency_contact", r -> list("contacts", r.user.contacts));
        s.user("POST", "user_emergency_contact", r -> {
            Map<String, Object> contact = new LinkedHashMap<>();
            contact.put("id", nextId(r.user.contacts));
            fillContact(contact, r);
            r.user.contacts.add(contact);
            return CoreApi.success();
        });
        s.user("PUT", "user_emergency_contact/{id}", r -> {
            fillContact(find(r.user.contacts, r.pathParams.get(0)), r);
            return CoreApi.success();
        });
        s.user("DELETE", "user_emergency_contact/{id}", r -> {
            r.user.contacts.remove(find(r.user.contacts, r.pathParams.get(0)));
            return CoreApi.success();
        });
        s.user("GET", "user_emergency_contact_group", r -> list("groups", r.user.groups));
        s.user("POST", "user_emergency_contact_group", r -> {
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("id", nextId(r.user.groups));
            fillGroup(group, r);
            r.user.groups.add(group);
            JsonObject response = CoreApi.success();
            response.addProperty("id", (String) group.get("id"));
            return response;
        });
        s.user("PUT", "user_emergency_contact_group/{id}", r -> {
            fillGroup(find(r.user.groups, r.pathParams.get(0)), r);
            return CoreApi.success();
        });
        s.user("DELETE", "user_emergency_contact_group/{id}", r -> {
            String id = r.pathParams.get(0);
            r.user.groups.remove(find(r.user.groups, id));
            synchronized (r.user.contacts) {
                for (Map<String, Object> contact : r.user.contacts) {
                    ((List<?>) contact.get("groups")).remove(id);
                }
            }
            return CoreApi.success();
        });
        s.user("POST", "event/sharedLocation", r -> share(r));
        s.user("GET", "event/sharedLocation/{id}", r -> sharedLocation(s, r));
        s.user("DELETE", "event/sharedLocation/{id}", r -> {
            Map<String, Object> share = find(r.user.shares, r.pathParams.get(0));
            share.put("stopped", true);
            return CoreApi.success();
        });
        s.user("GET", "sessionState/signals", r -> signals(s, r));
        s.user("GET", "safe_places", r -> {
            JsonObject data = new JsonObject();
            data.add("1", s.data("safe_places.json").get("places"));
            JsonObject response = CoreApi.success();
            response.add("data", data);
            return response;
        });
    }

    private static JsonObject list(String name, List<Map<String, Object>> items) {
        JsonObject response = CoreApi.success();
        synchronized (items) {
            response.add(name, new com.google.gson.Gson().toJsonTree(items));
        }
        return response;
    }

    private static String nextId(List<Map<String, Object>> items) {
        int id = 1;
        synchronized (items) {
            for (Map<String, Object> item : items) {
                id = Math.max(id, Integer.parseInt((String) item.get("id")) + 1);
            }
        }
        return String.valueOf(id);
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, String id) throws StubServer.Status {
        synchronized (items) {
            for (Map<String, Object> item : items) {
                if (String.valueOf(item.get("id")).equals(id)) {
                    return item;
                }
            }
        }
        throw new StubServer.Status(404, CoreApi.failure("Not found: " + id));
    }

    private static String required(StubServer.Request r, String key) throws StubServer.Status {
        String value = r.param(key);
        if (value == null || value.isBlank()) {
            throw new StubServer.Status(422, CoreApi.failure("The " + key + " field is required."));
        }
        return value.trim();
    }

    /** The contact's fields from the form; the phone read back is the dial code and the number. Groups come as repeated "groups[]". */
    private static void fillContact(Map<String, Object> contact, StubServer.Request r) throws StubServer.Status {
        contact.put("name", required(r, "name"));
        contact.put("email", r.param("email", ""));
        contact.put("mobile_country_code", r.param("mobile_country_code", ""));
        // The group screens send back the phone read from the list (dial code and number) as the mobile.
        String code = r.param("mobile_country_code", ""), mobile = required(r, "mobile");
        contact.put("mobile", !code.isEmpty() && mobile.startsWith(code) ? mobile.substring(code.length()) : mobile);
        contact.put("phone", contact.get("mobile_country_code") + "" + contact.get("mobile"));
        contact.put("groups", all(r.body, "groups[]"));
    }

    private static void fillGroup(Map<String, Object> group, StubServer.Request r) throws StubServer.Status {
        group.put("name", required(r, "name"));
        group.put("is_active", Integer.parseInt(r.param("is_active", "1")));
    }

    /** Every value of a repeated key in a urlencoded form. */
    private static List<String> all(String form, String key) {
        List<String> values = new ArrayList<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(key)) {
                values.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static JsonObject share(StubServer.Request r) throws StubServer.Status {
        List<Map<String, String>> recipients = new ArrayList<>();
        for (int i = 0; r.params.containsKey("recipients[" + i + "][name]"); i++) {
            Map<String, String> recipient = new LinkedHashMap<>();
            for (String field : new String[]{"name", "email", "phone"}) {
                recipient.put(field, r.param("recipients[" + i + "][" + field + "]", ""));
            }
            recipients.add(recipient);
        }
        if (recipients.isEmpty()) {
            return CoreApi.failure("Choose at least one recipient");
        }
        Map<String, Object> share = new LinkedHashMap<>();
        share.put("id", String.valueOf(SHARE_IDS.incrementAndGet()));
        share.put("recipients", recipients);
        share.put("duration", Long.parseLong(required(r, "duration")));
        share.put("started", System.currentTimeMillis());
        share.put("stopped", false);
        r.user.shares.add(share);
        JsonObject response = CoreApi.success();
        response.addProperty("id", (String) share.get("id"));
        return response;
    }

    /** Seconds the share has left, or -1 when it is over; "always" shares (duration 0) report 0. */
    private static long secondsLeft(Map<String, Object> share) {
        if ((Boolean) share.get("stopped")) {
            return -1;
        }
        long duration = (Long) share.get("duration");
        if (duration == 0) {
            return 0;
        }
        long left = duration - (System.currentTimeMillis() - (Long) share.get("started")) / 1000;
        return left > 0 ? left : -1;
    }

    private static boolean isRecipient(Map<String, Object> share, State.User user) {
        for (Object o : (List<?>) share.get("recipients")) {
            @SuppressWarnings("unchecked") Map<String, String> recipient = (Map<String, String>) o;
            String phone = recipient.get("phone").replaceAll("[^0-9]", "");
            if (recipient.get("email").equalsIgnoreCase(user.email) && !user.email.isEmpty()
                    || !user.mobile.isEmpty() && phone.endsWith(user.mobile.replaceAll("[^0-9]", ""))) {
                return true;
            }
        }
        return false;
    }

    /** The live shares that other users send to this one. */
    private static JsonObject signals(StubServer s, StubServer.Request r) {
        JsonArray signals = new JsonArray();
        for (State.User owner : s.state.users()) {
            if (owner == r.user) {
                continue;
            }
            synchronized (owner.shares) {
                for (Map<String, Object> share : owner.shares) {
                    if (secondsLeft(share) >= 0 && isRecipient(share, r.user)) {
                        JsonObject signal = new JsonObject();
                        signal.addProperty("type", "sharedLocation");
                        signal.addProperty("ttl", String.valueOf(secondsLeft(share)));
                        JsonObject data = new JsonObject();
                        data.addProperty("id", (String) share.get("id"));
                        signal.add("data", data);
                        signals.add(signal);
                    }
                }
            }
        }
        JsonObject response = CoreApi.success();
        response.add("signals", signals);
        return response;
    }

    /** One share, for its owner or a recipient: the owner's details and last sent location. */
    private static JsonObject sharedLocation(StubServer s, StubServer.Request r) throws StubServer.Status {
        String id = r.pathParams.get(0);
        for (State.User owner : s.state.users()) {
            synchronized (owner.shares) {
                for (Map<String, Object> share : owner.shares) {
                    if (!share.get("id").equals(id) || secondsLeft(share) < 0 || owner != r.user && !isRecipient(share, r.user)) {
                        continue;
                    }
                    JsonObject user = new JsonObject();
                    user.addProperty("id", owner.id);
                    user.addProperty("firstname", owner.firstname);
                    user.addProperty("lastname", owner.lastname);
                    user.addProperty("email", owner.email);
                    user.addProperty("mobile_number", owner.countryCode + owner.mobile);
                    user.addProperty("dob", owner.dob);
                    user.addProperty("avatar", owner.avatar);
                    user.add("user_profile", new JsonObject());
                    JsonObject event = new JsonObject();
                    event.addProperty("id", Integer.parseInt(id));
                    event.addProperty("user_id", owner.id);
                    event.add("user", user);
                    synchronized (owner.locations) {
                        if (!owner.locations.isEmpty()) {
                            Map<String, String> last = owner.locations.get(owner.locations.size() - 1);
                            JsonObject signal = new JsonObject();
                            signal.addProperty("latitude", last.get("latitude"));
                            signal.addProperty("longitude", last.get("longitude"));
                            event.add("latest_event_location_signal", signal);
                        }
                    }
                    JsonObject sharedLocation = new JsonObject();
                    sharedLocation.addProperty("id", Integer.parseInt(id));
                    sharedLocation.addProperty("event_id", Integer.parseInt(id));
                    sharedLocation.addProperty("ttl", String.valueOf(secondsLeft(share)));
                    sharedLocation.add("event", event);
                    JsonObject response = CoreApi.success();
                    response.add("sharedLocation", sharedLocation);
                    return response;
                }
            }
        }
        return CoreApi.failure("This location is no longer shared");
    }
}
