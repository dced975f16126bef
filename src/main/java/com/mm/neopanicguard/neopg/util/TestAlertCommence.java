/*
 * Stores the deadline of a countdown ("commence") period in a private SharedPreferences file and
 * turns it into a countdown label. saveCommenceValue writes now plus the given seconds as epoch
 * milliseconds and, for a positive period, arms a one-time end notice. getCommenceValue and
 * getCommencePeriodLeft read the deadline back. getCommenceValueText formats the time left or,
 * once the deadline has passed, calls showCommencePeriodEnded, which shows the notice dialog at
 * most once per armed period. One shared instance is reached through getInstance.
 */
package com.mm.neopanicguard.neopg.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.fragment.dialogs.ShowErrorFragment;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TestAlertCommence {

    /**
     * Names the preferences file and also the deadline key; the two flag keys append "_shown" and
     * "_feature_enabled" to it.
     */
    private static final String SP_NAME = "test_alert_commence";
    private static final String KEY = "test_alert_commence";
    private static final String KEY_ALERT_WAS_SHOWN = SP_NAME + "_shown";
    private static final String KEY_ALERT_FEATURE_ENABLED = SP_NAME + "_feature_enabled";

    private static final TestAlertCommence sInstance = new TestAlertCommence();

    public static final TestAlertCommence getInstance(){
        return sInstance;
    }

    /**
     * Seconds become milliseconds added to now; for example, 90 seconds saved at time T stores
     * T+90000. Zero or a negative value stores a deadline at or before now and leaves the flags
     * unchanged.
     */
    public void saveCommenceValue(Context context, long seconds){
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        Date curDateTime = new Date();
        Date date = new Date(curDateTime.getTime() + seconds*1000);

        // apply writes asynchronously, while the flag writes below use commit and finish before
        // the method returns.
        prefs.edit().putLong(KEY, date.getTime()).apply();

        // Clearing "shown" and enabling the feature lets the end notice appear exactly once for
        // this new period.
        if(seconds > 0) {
            prefs.edit().putBoolean(KEY_ALERT_WAS_SHOWN, false).commit();
            prefs.edit().putBoolean(KEY_ALERT_FEATURE_ENABLED, true).commit();
        }
    }

    public Date getCommenceValue(Context context){
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // The default of -1 means nothing was saved; any stored value of zero or less is treated
        // as no deadline.
        long lDate = prefs.getLong(KEY, -1);

        if(lDate > 0){
            Date date = new Date(lDate);
            return date;
        }

        return null;
    }

    /**
     * @return left commence time in millis
     */
    public long getCommencePeriodLeft(Context context){
        Date date = getCommenceValue(context);

        long leftTime = 0;
        if(date != null){
            Date currentDate = new Date();
            leftTime = date.getTime() - currentDate.getTime();
        }

        return leftTime;
    }

    public String getCommenceValueText(FragmentActivity activity){
        if(activity != null) {
            long leftTime = getCommencePeriodLeft(activity);
            // Each unit is taken modulo its range and whole days are dropped; for example,
            // 3,723,000 ms gives 01:02:03.
            long seconds = TimeUnit.MILLISECONDS.toSeconds(leftTime) % 60;
            long minute = TimeUnit.MILLISECONDS.toMinutes(leftTime) % 60;
            long hour = TimeUnit.MILLISECONDS.toHours(leftTime) % 24;

            if(leftTime > 0) {
                String formattedText =  String.format(Locale.getDefault(), "%02d:%02d:%02d " + activity.getString(R.string.account_not_monitored),
                        hour,
                        minute,
                        seconds
                );
                return formattedText;
            } else if(leftTime < 0){
                showCommencePeriodEnded(activity);
            }
        }

        return "";
    }
    void showCommencePeriodEnded(FragmentActivity activity) {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        boolean wasShown = prefs.getBoolean(KEY_ALERT_WAS_SHOWN, false);
        boolean isFeatureEnabled = prefs.getBoolean(KEY_ALERT_FEATURE_ENABLED, false);

        // Both flags are required. "Shown" is committed before the dialog appears, so repeated
        // label refreshes after the deadline never show it again.
        if(!wasShown && isFeatureEnabled) {
            prefs.edit().putBoolean(KEY_ALERT_WAS_SHOWN, true).commit();
            ShowErrorFragment.newInstance(activity.getString(R.string.account_is_monitored)).show(activity.getSupportFragmentManager(), "");
        }
    }
}
