package com.mm.neopanicguard.neopg;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mm.neopanicguard.neopg.activity.SplashActivity_;
import com.mm.neopanicguard.neopg.cache.Session;

public class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler previousHandler;
    private Context context;
    private static final String TAG = ThreadExceptionHandler.class.getSimpleName();

    public static final String CRASH_OCCURED_PREFS_NAME = "crash_pref";
    public static final String CRASH_OCCURED = "crash_occured";

    public ThreadExceptionHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.wtf(TAG, throwable);

        // Remember that a crash occurred
        SharedPreferences sharedPrefs = context.getSharedPreferences(CRASH_OCCURED_PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(CRASH_OCCURED, true);
        // Uses commit rather than apply because the process is killed a few lines later, and an
        // asynchronous write could be lost.
        editor.commit();

        FirebaseCrashlytics.getInstance().recordException(throwable);

        // Start the splash screen, then kill the process
        Intent intent = new Intent(Session.context, SplashActivity_.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        Session.context.startActivity(intent);
        Process.killProcess(Process.myPid());
        // Runs only if killProcess has not already ended the process.
        System.exit(0);
    }
}
