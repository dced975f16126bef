/*
 * Part of the backend stand-in (see StubServer): the alert chat. A user's chat channel is a
 * conversation between the user and the monitoring centre's operator (chat_operator.json). The
 * app creates it (POST event/chatChannel), or an open alert has it opened; GET event/chatChannel
 * gives the conversation's sid and an access token for the chat service, whose identity is the
 * user's email; GET event/chatChannel/user names a participant of the user's channel.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

public class ChatApi {

    static void register(StubServer s) {
        s.user("POST", "event/chatChannel", r -> {
            channel(r.user);
            return CoreApi.success();
        });
        s.user("GET", "event/chatChannel", r -> {
            if (r.user.chatSid == null && !alertOpen(r.user)) {
                return CoreApi.failure("No chat channel");
            }
            JsonObject response = CoreApi.success();
            response.addProperty("sid", channel(r.user));
            response.addProperty("token", token(r.user.email, r.user.chatSid));
            return response;
        });
        s.user("GET", "event/chatChannel/user", r -> {
            if (r.user.chatSid == null || !r.user.chatSid.equals(r.param("sid"))) {
                return CoreApi.failure("No such chat channel");
            }
            JsonObject operator = s.data("chat_operator.json");
            JsonObject response = CoreApi.success();
            if (r.user.email.equals(r.param("identity"))) {
                response.addProperty("firstname", r.user.firstname);
                response.addProperty("lastname", r.user.lastname);
            } else if (operator.get("identity").getAsString().equals(r.param("identity"))) {
                response.addProperty("firstname", operator.get("firstname").getAsString());
                response.addProperty("lastname", operator.get("lastname").getAsString());
                response.addProperty("avatar", operator.get("avatar").getAsString());
            } else {
                return CoreApi.failure("Not a member of this chat");
            }
            return response;
        });
    }

    /** The user's channel sid, made on first use; each channel is new, so no run sees another's messages. */
    private static synchronized String channel(State.User user) {
        if (user.chatSid == null) {
            user.chatSid = "CH" + UUID.randomUUID().toString().replace("-", "");
        }
        return user.chatSid;
    }

    /** An alert is open from its event until the event that closes it. */
    private static boolean alertOpen(State.User user) {
        boolean open = false;
        synchronized (user.events) {
            for (Map<String, String> event : user.events) {
                if ("1".equals(event.get("close_alert"))) {
                    open = false;
                } else if (event.get("event_type_id") != null) {
                    open = true;
                }
            }
        }
        return open;
    }

    /** A chat access token: a JWT whose grants name the chat identity (its signature is a placeholder: only the stand-in client reads it). */
    private static String token(String identity, String sid) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String header = base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        JsonObject grants = new JsonObject();
        grants.addProperty("identity", identity);
        JsonObject chat = new JsonObject();
        chat.addProperty("service_sid", sid);
        grants.add("chat", chat);
        JsonObject payload = new JsonObject();
        payload.addProperty("jti", UUID.randomUUID().toString());
        payload.addProperty("exp", System.currentTimeMillis() / 1000 + 3600);
        payload.add("grants", grants);
        return header + "." + base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString("stub".getBytes(StandardCharsets.UTF_8));
    }
}
