// Stand-in for Twilio Conversations (not served by any registry): the result of a chat call.
package com.twilio.conversations;

import com.twilio.util.ErrorInfo;

public interface CallbackListener<T> {

    void onSuccess(T result);

    default void onError(ErrorInfo errorInfo) {
    }
}
