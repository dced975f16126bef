// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): there is no
// Crashlytics server, so reports go to the Android log (tag "FirebaseCrashlytics"). Custom keys are
// kept and written with each recorded exception, as Crashlytics attaches them to its reports.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> keys = new TreeMap<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "recordException called with null; nothing recorded");
            return;
        }
        String keyText;
        synchronized (keys) {
            keyText = keys.toString();
        }
        Log.e(TAG, "Non-fatal exception, keys " + keyText, throwable);
    }

    public void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public void setCustomKey(String key, String value) {
        if (key == null) {
            return;
        }
        synchronized (keys) {
            keys.put(key, value);
        }
    }
}
