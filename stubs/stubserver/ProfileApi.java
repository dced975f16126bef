/*
 * Part of the backend stand-in (see StubServer): the logged-in user's profile (appearance,
 * vehicle, medical information, additional fields) and login details (email, phone, password,
 * PIN), the avatar image, account deletion requests and data download requests.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileApi {

    /** The profile fields kept as they are sent; the login details are the user's own fields. */
    private static final String[] FIELDS = {"gender", "hair_colour", "eye_colour", "build", "height", "vehicle_make",
            "vehicle_model", "vehicle_colour", "vehicle_registration", "medical_info"};

    static void register(StubServer s) {
        s.user("GET", "user/profile", r -> profile(s, r.user));
        s.user("PUT", "user/profile", r -> update(r));
        s.user("PUT", "user/mobile", r -> {
            String mobile = required(r, "mobile_number");
            r.user.countryCode = required(r, "mobile_country_code").replace("+", "");
            r.user.mobile = mobile;
            return CoreApi.success();
        });
        s.user("POST", "user/password", r -> {
            if (required(r, "password").length() < 8) {
                return CoreApi.failure("The password must be at least 8 characters.");
            }
            r.user.password = r.param("password");
            r.user.passwordUpdate = false;
            return CoreApi.success();
        });
        s.user("POST", "file_upload/user/avatar", r -> {
            byte[] image = r.files.get("file");
            if (image == null || image.length == 0) {
                return CoreApi.failure("The file field is required.");
            }
            r.user.avatarImage = image;
            r.user.avatar = s.rootUrl() + "avatars/" + r.user.id + "/" + image.length;
            JsonObject response = CoreApi.success();
            response.addProperty("url", r.user.avatar);
            return response;
        });
        s.user("DELETE", "file_upload/user/avatar", r -> {
            r.user.avatar = null;
            r.user.avatarImage = null;
            return CoreApi.success();
        });
        s.open("GET", "avatars/{id}/{size}", r -> {
            for (State.User user : s.state.users()) {
                if (String.valueOf(user.id).equals(r.pathParams.get(0)) && user.avatarImage != null) {
                    return user.avatarImage;
                }
            }
            throw new StubServer.Status(404, CoreApi.failure("No avatar"));
        });
        s.user("POST", "user/deleteAccount", r -> {
            r.user.deleteAccountAt = java.time.LocalDate.now().plusDays(30) + " 00:00:00";
            return CoreApi.success();
        });
        s.user("POST", "user/deleteAccountCancel", r -> {
            if (r.user.deleteAccountAt == null) {
                return CoreApi.failure("No account deletion is pending");
            }
            r.user.deleteAccountAt = null;
            return CoreApi.success();
        });
        s.user("GET", "user/requestAccountInfo", r -> {
            r.user.dataRequests++;
            return CoreApi.success();
        });
    }

    private static JsonObject profile(StubServer s, State.User user) {
        JsonObject response = CoreApi.success();
        response.addProperty("user_id", user.id);
        response.addProperty("email", user.email);
        response.addProperty("mobile_country_code", "+" + user.countryCode);
        response.addProperty("mobile_number", user.mobile);
        synchronized (user.profile) {
            for (Map.Entry<String, String> field : user.profile.entrySet()) {
                if (field.getKey().equals("gender")) {
                    response.addProperty("gender", Integer.parseInt(field.getValue()));
                } else {
                    response.addProperty(field.getKey(), field.getValue());
                }
            }
            response.add("additional_fields", s.gson.toJsonTree(new LinkedHashMap<>(user.additionalFields)));
        }
        return response;
    }

    /** Only the fields sent change; login details are checked as the real server would. */
    private static JsonObject update(StubServer.Request r) throws StubServer.Status {
        State.User user = r.user;
        if (r.param("email") != null) {
            String email = r.param("email").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return CoreApi.failure("The email must be a valid email address.");
            }
            user.email = email;
        }
        if (r.param("mobile_number") != null) {
            user.mobile = required(r, "mobile_number");
            user.countryCode = r.param("mobile_country_code", "+" + user.countryCode).replace("+", "");
        }
        if (r.param("password") != null) {
            if (r.param("password").length() < 8) {
                return CoreApi.failure("The password must be at least 8 characters.");
            }
            user.password = r.param("password");
            user.passwordUpdate = false;
        }
        if (r.param("pin") != null) {
            if (!r.param("pin").matches("\\d{4}")) {
                return CoreApi.failure("The pin must be 4 digits.");
            }
            user.pin = r.param("pin");
            user.passwordUpdate = false;
        }
        synchronized (user.profile) {
            for (String field : FIELDS) {
                if (r.param(field) != null) {
                    user.profile.put(field, r.param(field));
                }
            }
            for (Map.Entry<String, String> param : r.params.entrySet()) {
                if (param.getKey().startsWith("additional_fields[") && param.getKey().endsWith("]")) {
                    user.additionalFields.put(param.getKey().substring(18, param.getKey().length() - 1), param.getValue());
                }
            }
        }
        return CoreApi.success();
    }

    private static String required(StubServer.Request r, String key) throws StubServer.Status {
        String value = r.param(key);
        if (value == null || value.isBlank()) {
            throw new StubServer.Status(422, CoreApi.failure("The " + key + " field is required."));
        }
        return value.trim();
    }
}
