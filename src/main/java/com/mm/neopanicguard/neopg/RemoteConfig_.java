package com.mm.neopanicguard.neopg;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * A single instance for the whole process, holding the application context. It reads the stored
 * settings when it is first made.
 */
public final class RemoteConfig_ extends RemoteConfig {

    private Context context_;
    private static RemoteConfig_ instance_;

    private RemoteConfig_(Context context) {
        context_ = context;
    }

    public static RemoteConfig_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new RemoteConfig_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        setup();
    }
}
