// Stand-in for Twilio Conversations (not served by any registry): Twilio's servers are not
// reachable, so a conversation lives in this process. Every client that fetches the same sid sees
// the same participants and messages; each client gets its own view with its own listeners.
package com.twilio.conversations;

import com.twilio.util.ErrorInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Conversation {

    public enum ConversationStatus { JOINED, NOT_PARTICIPATING }

    public enum UpdateReason { STATUS, LAST_MESSAGE, PARTICIPANT_COUNT }

    /** What all views of one sid share; guarded by itself. */
    private static final class Room {
        final String sid;
        final List<Participant> participants = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
        final List<Conversation> views = new ArrayList<>();

        Room(String sid) {
            this.sid = sid;
        }
    }

    private static final Map<String, Room> rooms = new HashMap<>();

    private final ConversationsClient client;
    private final Room room;
    private final List<ConversationListener> listeners = new CopyOnWriteArrayList<>();

    /** The view of conversation sid for client; the conversation is created on first use. */
    static Conversation open(ConversationsClient client, String sid) {
        Room room;
        synchronized (rooms) {
            room = rooms.get(sid);
            if (room == null) {
                room = new Room(sid);
                rooms.put(sid, room);
            }
        }
        Conversation view = new Conversation(client, room);
        synchronized (room) {
            room.views.add(view);
        }
        return view;
    }

    private Conversation(ConversationsClient client, Room room) {
        this.client = client;
        this.room = room;
    }

    public String getSid() {
        return room.sid;
    }

    public ConversationStatus getStatus() {
        return participant(client.getMyIdentity()) != null
                ? ConversationStatus.JOINED : ConversationStatus.NOT_PARTICIPATING;
    }

    public void addListener(ConversationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public List<Participant> getParticipantsList() {
        synchronized (room) {
            return new ArrayList<>(room.participants);
        }
    }

    /** Makes this client's identity a participant; every view's listeners hear of the newcomer. */
    public void join(StatusListener listener) {
        client.post(() -> {
            String identity = client.getMyIdentity();
            Participant added = null;
            synchronized (room) {
                if (participant(identity) == null) {
                    added = new Participant(identity);
                    room.participants.add(added);
                }
            }
            if (added != null) {
                for (Conversation view : views()) {
                    for (ConversationListener l : view.listeners) {
                        l.onParticipantAdded(added);
                    }
                }
            }
            listener.onSuccess();
        });
    }

    public MessageBuilder prepareMessage() {
        return new MessageBuilder();
    }

    /** The newest count messages, oldest first. */
    public void getLastMessages(int count, CallbackListener<List<Message>> listener) {
        client.post(() -> {
            List<Message> last;
            synchronized (room) {
                int from = Math.max(0, room.messages.size() - Math.max(0, count));
                last = new ArrayList<>(room.messages.subList(from, room.messages.size()));
            }
            listener.onSuccess(last);
        });
    }

    public class MessageBuilder {

        private String body = "";

        public MessageBuilder setBody(String body) {
            this.body = body;
            return this;
        }

        /**
         * Stores the message with the next index, this client's identity as author and the
         * current date, then tells every view's listeners and the sender. Only participants send.
         */
        public void buildAndSend(CallbackListener<Message> listener) {
            String text = body;
            client.post(() -> {
                Message message = null;
                synchronized (room) {
                    Participant author = participant(client.getMyIdentity());
                    if (author != null) {
                        message = new Message(room.messages.size(), author, text, new Date());
                        room.messages.add(message);
                    }
                }
                if (message == null) {
                    listener.onError(new ErrorInfo(403, "Not a participant of conversation " + room.sid));
                    return;
                }
                for (Conversation view : views()) {
                    for (ConversationListener l : view.listeners) {
                        l.onMessageAdded(message);
                    }
                }
                listener.onSuccess(message);
            });
        }
    }

    /** Called when the client shuts down: this view stops hearing events. */
    void close() {
        listeners.clear();
        synchronized (room) {
            room.views.remove(this);
        }
    }

    private Participant participant(String identity) {
        synchronized (room) {
            for (Participant p : room.participants) {
                if (p.getIdentity().equals(identity)) {
                    return p;
                }
            }
            return null;
        }
    }

    private List<Conversation> views() {
        synchronized (room) {
            return new ArrayList<>(room.views);
        }
    }
}
