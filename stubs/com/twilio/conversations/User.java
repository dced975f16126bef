// Stand-in for Twilio Conversations (not served by any registry): a chat user; callers only name
// the type in listener methods.
package com.twilio.conversations;

public final class User {

    public enum UpdateReason { FRIENDLY_NAME, ATTRIBUTES }

    private User() {
    }
}
