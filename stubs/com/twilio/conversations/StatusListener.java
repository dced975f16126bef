// Stand-in for Twilio Conversations (not served by any registry): the outcome of a chat call that
// returns nothing.
package com.twilio.conversations;

import com.twilio.util.ErrorInfo;

public interface StatusListener {

    void onSuccess();

    default void onError(ErrorInfo errorInfo) {
    }
}
