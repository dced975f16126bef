// Stand-in for Twilio Conversations (not served by any registry): Twilio's servers are not
// reachable, so the client is a chat service inside this process. Its identity comes from the
// access token; conversations and their messages are kept in memory; results are delivered on the
// main thread, as the real client does, and synchronization is complete at once.
package com.twilio.conversations;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.twilio.util.ErrorInfo;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationsClient {

    public enum LogLevel { VERBOSE, DEBUG, INFO, WARNING, ERROR, SILENT }

    public enum ConnectionState { CONNECTING, CONNECTED, DISCONNECTED }

    public enum SynchronizationStatus { STARTED, COMPLETED, FAILED }

    public static class Properties {

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            public Properties createProperties() {
                return new Properties();
            }
        }
    }

    private static final String TAG = "ConversationsClient";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static volatile LogLevel logLevel = LogLevel.SILENT;

    private final String identity;
    private final Map<String, Conversation> conversations = new HashMap<>();
    private final List<ConversationsClientListener> listeners = new ArrayList<>();
    private volatile String token;
    private volatile boolean shutDown;

    private ConversationsClient(String token, String identity) {
        this.token = token;
        this.identity = identity;
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    /** Connects with an access token; a token that names no identity is refused. */
    public static void create(Context context, String token, Properties properties,
                              CallbackListener<ConversationsClient> listener) {
        String identity = identityOf(token);
        mainHandler.post(() -> {
            if (identity == null) {
                listener.onError(new ErrorInfo(401, "Invalid access token"));
                return;
            }
            log("client created for " + identity);
            listener.onSuccess(new ConversationsClient(token, identity));
        });
    }

    public String getMyIdentity() {
        return identity;
    }

    public void getConversation(String sid, CallbackListener<Conversation> listener) {
        post(() -> {
            if (sid == null || sid.isEmpty()) {
                listener.onError(new ErrorInfo(404, "Conversation not found"));
                return;
            }
            Conversation conversation;
            synchronized (conversations) {
                conversation = conversations.get(sid);
                if (conversation == null) {
                    conversation = Conversation.open(this, sid);
                    conversations.put(sid, conversation);
                }
            }
            listener.onSuccess(conversation);
        });
    }

    /** Holds the listener until shutdown; the in-process chat raises no client events. */
    public void addListener(ConversationsClientListener listener) {
        listeners.add(listener);
    }

    /** Takes a fresh token; it must be for the same identity. */
    public void updateToken(String newToken, StatusListener listener) {
        String newIdentity = identityOf(newToken);
        post(() -> {
            if (!identity.equals(newIdentity)) {
                listener.onError(new ErrorInfo(401, "Token is not for identity " + identity));
                return;
            }
            token = newToken;
            log("token updated");
            listener.onSuccess();
        });
    }

    /** Closes every conversation view of this client; later calls report nothing. */
    public void shutdown() {
        shutDown = true;
        listeners.clear();
        List<Conversation> open;
        synchronized (conversations) {
            open = new ArrayList<>(conversations.values());
            conversations.clear();
        }
        for (Conversation conversation : open) {
            conversation.close();
        }
        log("client shut down");
    }

    /** Runs r on the main thread unless the client has been shut down by then. */
    void post(Runnable r) {
        mainHandler.post(() -> {
            if (!shutDown) {
                r.run();
            }
        });
    }

    /**
     * The identity an access token is for: a Twilio access token is a JWT whose payload carries
     * grants.identity; other JWTs may carry identity or sub. A token that is no JWT is itself the
     * identity. Null or empty gives null.
     */
    static String identityOf(String token) {
        if (token == null || token.trim().isEmpty()) {
            return null;
        }
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                byte[] json = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                JSONObject payload = new JSONObject(new String(json, StandardCharsets.UTF_8));
                JSONObject grants = payload.optJSONObject("grants");
                String id = grants != null ? grants.optString("identity", "") : "";
                if (id.isEmpty()) {
                    id = payload.optString("identity", payload.optString("sub", ""));
                }
                return id.isEmpty() ? null : id;
            } catch (Exception e) {
                return null;
            }
        }
        return token.trim();
    }

    private static void log(String text) {
        if (logLevel.compareTo(LogLevel.DEBUG) <= 0) {
            Log.d(TAG, text);
        }
    }
}
