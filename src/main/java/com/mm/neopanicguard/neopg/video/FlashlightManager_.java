package com.mm.neopanicguard.neopg.video;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * A single instance for the whole process, holding the application context. The context from the
 * first call is kept and later arguments are ignored.
 */
public final class FlashlightManager_ extends FlashlightManager {

    private Context context_;
    private static FlashlightManager_ instance_;

    private FlashlightManager_(Context context) {
        context_ = context;
    }

    public static FlashlightManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new FlashlightManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        this.context = context_;
    }
}
