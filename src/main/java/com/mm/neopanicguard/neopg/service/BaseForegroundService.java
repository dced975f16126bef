package com.mm.neopanicguard.neopg.service;

import android.app.Service;

import com.mm.neopanicguard.neopg.util.CheckGPSUtils;

/**
 * Base of the app's long-running services (location tracking, the meeting countdown, the
 * heartbeat, background shake detection). They are started with startForegroundService, which
 * obliges each to call startForeground soon after it is created; this class does so in onCreate,
 * with the app's persistent notification. All of them share that one notification
 * (FOREGROUND_NOTIFICATION_ID, the id LocationService also uses for its journey alarm), so the
 * user sees a single ongoing entry however many run. The foreground service types are the ones
 * each service declares in the manifest.
 */
public abstract class BaseForegroundService extends Service {

    public static final int FOREGROUND_NOTIFICATION_ID = 18;

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(FOREGROUND_NOTIFICATION_ID, CheckGPSUtils.addPersistantNotification(false, this));
    }
}
