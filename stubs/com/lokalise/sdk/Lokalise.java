// Stand-in for the Lokalise SDK (not served by any registry): there is no translation server here,
// so the app's own string resources are the translations and an update always finds nothing newer.
package com.lokalise.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class Lokalise {

    private static final List<LokaliseCallback> callbacks = new ArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Context appContext;
    private static String sdkToken;
    private static String projectId;

    private Lokalise() {
    }

    /** Keeps the settings; the translations are the app's bundled resources. */
    public static synchronized void init(Context context, String sdkToken, String projectId) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Lokalise.sdkToken = sdkToken;
        Lokalise.projectId = projectId;
    }

    public static synchronized void addCallback(LokaliseCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public static synchronized void clearAllCallbacks() {
        callbacks.clear();
    }

    /**
     * The bundled resources are the only translation bundle, so no update is ever needed. Like a
     * network update, the result arrives later on the main thread, to the callbacks registered at
     * that moment (a callback cleared meanwhile hears nothing).
     */
    public static void updateTranslations() {
        mainHandler.post(() -> {
            List<LokaliseCallback> current;
            synchronized (Lokalise.class) {
                current = new ArrayList<>(callbacks);
            }
            for (LokaliseCallback callback : current) {
                callback.onUpdateNotNeeded();
            }
        });
    }
}
