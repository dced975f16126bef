package com.mm.neopanicguard.neopg.util;

import android.util.Log;

/**
 * The app's log, under one tag. Messages may be null.
 */
public class L {

    private static final String TAG = "neopg";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }
}
