// Stand-in for Twilio Conversations (not served by any registry): a member of an in-process
// conversation.
package com.twilio.conversations;

public class Participant {

    public enum UpdateReason { ATTRIBUTES, LAST_READ_MESSAGE_INDEX }

    private final String identity;

    Participant(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }
}
