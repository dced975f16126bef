/*
 * Part of the backend stand-in (see StubServer): app settings, login (auth) and logout, and the
 * alert events, locations and device states the app sends.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class CoreApi {

    static void register(StubServer s) {
        for (com.google.gson.JsonElement u : s.data("users.json").getAsJsonArray("users")) {
            JsonObject j = u.getAsJsonObject();
            State.User user = s.state.addUser(j.get("email").getAsString(), j.get("password").getAsString(),
                    j.get("country_code").getAsString(), j.get("mobile_number").getAsString(), j.get("pin").getAsString());
            user.firstname = j.get("firstname").getAsString();
            user.lastname = j.get("lastname").getAsString();
            user.dob = j.get("dob").getAsString();
        }
        s.open("POST", "unauthorized/credentials_forgotten", r -> forgotten(s, r));
        s.user("GET", "user_place", r -> {
            JsonObject response = success();
            response.add("places", s.gson.toJsonTree(r.user.places));
            return response;
        });
        s.user("GET", "zones", r -> {
            JsonObject response = success();
            response.add("danger_zones", s.data("zones.json").get("danger_zones"));
            return response;
        });
        s.open("GET", "unauthorized/app_settings", r -> settings(s));
        s.user("GET", "user/app_settings", r -> {
            // The user's own settings: when an account deletion they asked for falls due, and
            // when a coupon or access code was used at sign-up.
            JsonObject response = settings(s), data = response.getAsJsonObject("data").deepCopy(), user = new JsonObject();
            data.addProperty("delete_account_at", r.user.deleteAccountAt);
            user.addProperty("coupon_code_used_at", r.user.couponCode.isEmpty() ? "" : r.user.createdAt);
            data.add("user", user);
            response.add("data", data);
            return response;
        });
        s.open("POST", "auth", r -> auth(s, r));
        s.open("GET", "static/{name}", r -> Images.png(r.pathParams.get(0)));
        s.user("GET", "user/logout", r -> {
            s.state.revoke(r.token);
            return success();
        });
        s.user("POST", "event/type", r -> record(r.user.events, r, "event_type_id", "device_utc_time", "type_trigger"));
        s.user("GET", "event/closeAlert", r -> {
            Map<String, String> close = new LinkedHashMap<>();
            close.put("close_alert", "1");
            r.user.events.add(close);
            return success();
        });
        s.user("POST", "event/location", r -> record(r.user.locations, r, "latitude", "longitude", "altitude", "accuracy", "type", "ghost_mode", "device_utc_time"));
        s.user("POST", "event/deviceState", r -> {
            r.user.deviceStates.add(new LinkedHashMap<>(r.params));
            return success();
        });
    }

    private static JsonObject settings(StubServer s) {
        JsonObject response = success();
        response.add("data", s.settings());
        return response;
    }

    /** Email and password, or country code, phone number and PIN. */
    private static JsonObject auth(StubServer s, StubServer.Request r) {
        State.User user;
        if (r.param("login") != null && !r.param("login").isEmpty()) {
            user = s.state.findByEmail(r.param("login"));
            if (user != null && !user.password.equals(r.param("password"))) {
                user = null;
            }
        } else {
            user = s.state.findByPhone(r.param("country_code"), r.param("mobile_number", ""));
            if (user != null && !user.pin.equals(r.param("pin"))) {
                user = null;
            }
        }
        if (user == null) {
            return failure("Invalid login");
        }
        if (!user.subscriptionStart.isEmpty() && java.time.LocalDateTime.parse(user.subscriptionStart, RegistrationApi.DATE).isAfter(RegistrationApi.now())) {
            JsonObject response = failure("Subscription not started yet");
            response.addProperty("subscriptionStartDateTime", user.subscriptionStart);
            return response;
        }
        JsonObject response = success();
        response.addProperty("authToken", s.state.issueToken(user));
        response.addProperty("state", user.progress.isEmpty() ? "" : s.gson.toJson(user.progress));
        response.add("data", loginData(user));
        user.deviceId = r.param("device_id", "");
        return response;
    }

    /** Type 1 (email) and 3 (PIN) name the user by phone number, "+" and dialling code first; 2 (password) by email. */
    private static JsonObject forgotten(StubServer s, StubServer.Request r) {
        String identifier = r.param("identifier", "");
        State.User user = null;
        if ("2".equals(r.param("type"))) {
            user = s.state.findByEmail(identifier);
        } else {
            for (State.User candidate : s.state.users()) {
                if (identifier.equals("+" + candidate.countryCode + candidate.mobile)) {
                    user = candidate;
                }
            }
        }
        if (user == null) {
            return failure("No user with these details");
        }
        user.resetRequests.add(r.param("type"));
        return success();
    }

    static JsonObject loginData(State.User user) {
        JsonObject data = new JsonObject();
        data.addProperty("id", user.id);
        data.addProperty("email", user.email);
        data.addProperty("firstname", user.firstname);
        data.addProperty("lastname", user.lastname);
        data.addProperty("mobile_number", user.mobile);
        data.addProperty("mobile_country_code", user.countryCode);
        data.addProperty("created_at", user.createdAt);
        data.addProperty("dob", user.dob);
        data.addProperty("is_first_login", false);
        data.addProperty("skip_payment", user.skipPayment);
        data.addProperty("subscription_active_until", user.subscriptionActiveUntil);
        data.addProperty("pin", user.pin);
        data.addProperty("avatar", user.avatar);
        data.addProperty("imei", user.deviceId);
        data.addProperty("password_update", user.passwordUpdate ? 1 : 0);
        data.add("footprints_zones", new JsonArray());
        data.addProperty("invite_limit", user.inviteLimit);
        return data;
    }

    private static JsonObject record(java.util.List<Map<String, String>> into, StubServer.Request r, String... keys) {
        Map<String, String> entry = new LinkedHashMap<>();
        for (String key : keys) {
            if (r.param(key) != null) {
                entry.put(key, r.param(key));
            }
        }
        into.add(entry);
        return success();
    }

    public static JsonObject success() {
        JsonObject response = new JsonObject();
        response.addProperty("success", true);
        return response;
    }

    public static JsonObject failure(String message) {
        JsonObject response = new JsonObject();
        response.addProperty("success", false);
        JsonArray error = new JsonArray();
        error.add(message);
        response.add("error", error);
        return response;
    }
}
