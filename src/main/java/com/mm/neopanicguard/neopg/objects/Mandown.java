package com.mm.neopanicguard.neopg.objects;

import android.content.Context;
import android.content.SharedPreferences;

import com.mm.neopanicguard.neopg.RemoteConfig_;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_;
import com.mm.neopanicguard.neopg.objects.registration.RegistrationSettingsResponse;

/**
 * The man-down settings: raise an alarm when the phone takes a hard impact, or when it has not
 * moved for nonActivityTimeout minutes. The user's values are kept in the "pg_mandown_preferences"
 * file (the impact detectors read "sensitivity" from it too); a value the user never set comes
 * from the account's settings, then from the defaults below.
 */
public class Mandown {

    public static final String PREFERENCES_NAME = "pg_mandown_preferences";
    public static final String KEY_SENSITIVITY = "sensitivity";
    public static final String KEY_NONMOVEMENT_ENABLED = "nonmovement_enabled";
    public static final String KEY_NON_ACTIVITY_TIMEOUT = "non_activity_timeout";

    /** Feature key of mobile_app_features that gives the account man-down. */
    public static final String FEATURE_MANDOWN = "mandown";

    public static final int MIN_SENSITIVITY = 1;
    public static final int MAX_SENSITIVITY = 10;
    public static final int DEFAULT_SENSITIVITY = 1;
    public static final int DEFAULT_NON_ACTIVITY_TIMEOUT = 5;

    /** Impact sensitivity, 1 (hardest impact only) to 10. */
    public int sensitivity;
    /** Whether lying still raises the alarm, besides an impact. */
    public boolean nonmovementEnabled;
    /** Minutes without movement before the alarm, at least 1. */
    public int nonActivityTimeout;

    private final SharedPreferences preferences;

    public Mandown(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        RegistrationSettingsResponse.SettingsData settings = accountSettings(context);

        int defaultSensitivity = DEFAULT_SENSITIVITY;
        int defaultTimeout = DEFAULT_NON_ACTIVITY_TIMEOUT;
        if (settings != null) {
            if (settings.getMandownSensitivity() != null) {
                defaultSensitivity = settings.getMandownSensitivity();
            }
            if (settings.getNonMovementMinutes() != null && settings.getNonMovementMinutes() > 0) {
                defaultTimeout = settings.getNonMovementMinutes();
            }
        }
        sensitivity = clamp(preferences.getInt(KEY_SENSITIVITY, defaultSensitivity), MIN_SENSITIVITY, MAX_SENSITIVITY);
        nonmovementEnabled = preferences.getBoolean(KEY_NONMOVEMENT_ENABLED, true);
        nonActivityTimeout = Math.max(1, preferences.getInt(KEY_NON_ACTIVITY_TIMEOUT, defaultTimeout));
    }

    /** Writes the current values, so the detectors and the meeting timer use them from now on. */
    public void save() {
        preferences.edit()
                .putInt(KEY_SENSITIVITY, clamp(sensitivity, MIN_SENSITIVITY, MAX_SENSITIVITY))
                .putBoolean(KEY_NONMOVEMENT_ENABLED, nonmovementEnabled)
                .putInt(KEY_NON_ACTIVITY_TIMEOUT, Math.max(1, nonActivityTimeout))
                .apply();
    }

    /** Whether the account has man-down at all (the settings screen shows its switch only then). */
    public static boolean hasMandownInSettings() {
        return Session.context != null && RemoteConfig_.getInstance_(Session.context).hasFeature(FEATURE_MANDOWN);
    }

    /** Whether a meeting can run with man-down: the account has both man-down and meetings. */
    public static boolean hasMandownInMeeting() {
        return hasMandownInSettings() && RemoteConfig_.getInstance_(Session.context).hasFeature("meeting");
    }

    private static RegistrationSettingsResponse.SettingsData accountSettings(Context context) {
        RegistrationSettingsResponse response = RegistrationManager_.getInstance_(context).getSettingsData();
        return response != null ? response.getData() : null;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
