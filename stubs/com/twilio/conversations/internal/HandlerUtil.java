// Stand-in for Twilio Conversations (not served by any registry): a handler on the calling
// thread's looper, or on the main looper when the thread has none.
package com.twilio.conversations.internal;

import android.os.Handler;
import android.os.Looper;

public final class HandlerUtil {

    private HandlerUtil() {
    }

    public static Handler setupListenerHandler() {
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }
}
