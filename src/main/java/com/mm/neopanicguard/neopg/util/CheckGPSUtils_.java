/*
 * Lazily creates a single CheckGPSUtils instance bound to the application context, and fetches the
 * system LocationManager that subscribe and the GPS checks depend on. Later calls return the same
 * instance whatever context they pass.
 */
package com.mm.neopanicguard.neopg.util;

import android.content.Context;
import android.location.LocationManager;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CheckGPSUtils_ extends CheckGPSUtils
{

    private Context context_;
    private static CheckGPSUtils_ instance_;

    private CheckGPSUtils_(Context context) {
        context_ = context;
    }

    public static CheckGPSUtils_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared during construction and restored afterwards, so
            // building the instance does not go through whichever notifier was active.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new CheckGPSUtils_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        mLocationManager = ((LocationManager) context_.getSystemService(Context.LOCATION_SERVICE));
    }

}
