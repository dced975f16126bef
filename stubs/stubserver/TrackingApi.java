/*
 * Part of the backend stand-in (see StubServer): check-ins, and the users a user invites onto the
 * licences of their plan (as many as the user's invite limit; an invite is pending until the
 * invited person registers).
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrackingApi {

    static void register(StubServer s) {
        s.user("POST", "event/checkin/create", r -> {
            if (r.param("latitude") == null || r.param("longitude") == null) {
                return CoreApi.failure("No location");
            }
            r.user.checkins.add(new LinkedHashMap<>(r.params));
            return CoreApi.success();
        });
        s.user("POST", "inviteUsers/list", r -> invites(s, r.user));
        s.user("POST", "inviteUsers", r -> {
            String email = r.param("email", "");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return CoreApi.failure("Invalid email");
            }
            synchronized (r.user.invites) {
                if (r.user.invites.size() >= r.user.inviteLimit) {
                    return CoreApi.failure("No licence left to assign");
                }
                for (Map<String, Object> invite : r.user.invites) {
                    if (email.equalsIgnoreCase((String) invite.get("email"))) {
                        return CoreApi.failure("This email is already invited");
                    }
                }
                Map<String, Object> invite = new LinkedHashMap<>();
                int id = 1;
                for (Map<String, Object> other : r.user.invites) {
                    id = Math.max(id, (Integer) other.get("id") + 1);
                }
                invite.put("id", id);
                invite.put("is_registered", 0);
                fill(invite, r);
                r.user.invites.add(invite);
            }
            return invites(s, r.user);
        });
        s.user("PUT", "inviteUsers/{id}", r -> {
            Map<String, Object> invite = find(r.user, r.pathParams.get(0));
            if ((Integer) invite.get("is_registered") != 0) {
                return CoreApi.failure("A registered user's details cannot be changed");
            }
            fill(invite, r);
            return CoreApi.success();
        });
        s.user("DELETE", "inviteUsers/{id}", r -> {
            r.user.invites.remove(find(r.user, r.pathParams.get(0)));
            return CoreApi.success();
        });
    }

    private static JsonObject invites(StubServer s, State.User user) {
        JsonObject response = CoreApi.success();
        response.add("data", s.gson.toJsonTree(user.invites));
        return response;
    }

    private static void fill(Map<String, Object> invite, StubServer.Request r) {
        for (String key : new String[] {"firstname", "lastname", "email", "mobile_country_code", "mobile_number"}) {
            invite.put(key, r.param(key, ""));
        }
    }

    private static Map<String, Object> find(State.User user, String id) throws StubServer.Status {
        synchronized (user.invites) {
            for (Map<String, Object> invite : user.invites) {
                if (id.equals(String.valueOf(invite.get("id")))) {
                    return invite;
                }
            }
        }
        throw new StubServer.Status(404, CoreApi.failure("No such invite"));
    }
}
