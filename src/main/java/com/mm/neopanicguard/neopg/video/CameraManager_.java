package com.mm.neopanicguard.neopg.video;

import android.content.Context;

import com.mm.neopanicguard.neopg.api.ServerApiAction_;
import com.mm.neopanicguard.neopg.util.RootUrlUtils;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * A single instance for the whole process, holding the application context. The context from the
 * first call is kept and later arguments are ignored.
 */
public final class CameraManager_ extends CameraManager {

    private Context context_;
    private static CameraManager_ instance_;

    private CameraManager_(Context context) {
        context_ = context;
    }

    public static CameraManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new CameraManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        this.context = context_;
        this.apiAction = new ServerApiAction_(context_);
        this.apiAction.setRootUrl(new RootUrlUtils(context_).getRootUrl());
    }
}
