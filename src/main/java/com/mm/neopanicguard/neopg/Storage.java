package com.mm.neopanicguard.neopg;

import android.content.Context;
import android.content.SharedPreferences;

import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_;
import com.mm.neopanicguard.neopg.service.LocationService;

/**
 * Helper class that keeps settings in shared preferences.
 * Values are queued on an editor and written on save or release.
 */

public final class Storage {

    public static final String TRIGGER_TYPE = "TRIGGER_TYPE";

    private static final String PREF_KEY_COUNTRY_CODE = "countryCode";
    private static final String PREF_KEY_LOGIN = "login";
    private static final String PREF_KEY_COUNTRY_CODE_2 = "countryCode2";
    private static final String PREF_KEY_PHONE = "phone";
    private static final String PREF_KEY_PIN = "pin";
    private static final String PREF_KEY_PROFILE_NAME = "profileName";
    private static final String PREF_KEY_PASSWORD = "password";
    private static final String PREF_KEY_PIN_DOB = "pin_dob";
    private static final String PREF_KEY_CHAT_SOUND = "chatSoundEnabled";
    private static final String PREF_KEY_DO_NOT_SHOW_HINT_AGAIN = "ghost_hint";
    private static final String PREF_KEY_REDIAL_COUNT = "setRedialCount";
    private static final String PREF_KEY_TRACKING_LEVEL = "trackingLevel";
    private static final String PREF_KEY_UOM = "uom";
    private static final String PREF_KEY_SET_FALLING_DELAY = "setFallingDelay";
    private static final String PREF_KEY_SET_FALLING_FEATTURE = "setfallinfFeature";
    private static final String PREF_KEY_SENSITIVITY = "setSensitivity";
    private static final String PREF_KEY_DESKTOP_PIC_FOR = "desktop_pic_for";
    private static final String PREF_KEY_MAN_DOWN_MEETING = "pref_key_man_down_meeting";
    private static final String PREF_KEY_GHOST_MODE_ON_LOGIN = "pref_key_ghost_mode_on_login";
    private static final String PREF_KEY_SOFT_ALERT_STATUS = "SoftAlertStatus";
    private static final String PREF_KEY_SOFT_ALARM_STATUS = "SoftAlarmStatus";
    private static final String PREF_KEY_USER_AVATAR_URL = "setUrlAvatar";
    private static final String PREF_KEY_USER_AVATAR_PATH = "setAvatarPath";
    private static final String PREF_KEY_FIRST_APP_START = "firstStart";
    private static final String PREF_KEY_ENABLE_AUTOLOGIN = "autologin";
    private static final String PREF_KEY_ENABLE_BIOMETRIC = "biometric";
    private static final String PREF_KEY_DONT_SHOW_PERMISSIONS_CHECKED = "dont-show-permission-checked";
    /**
     * Time when softAlert mode started
     */
    private static final String PREF_KEY_SOFT_ALERT_TIME_START_MILLIS = "soft_alert_time_start";
    private static final String PREF_KEY_STEP_SA = "step_SA";
    private static final String APP_STATE_TRACK = "TRACK";
    private static final String APP_STATE_ALARM = "ALARM";
    private static final String APP_STATE_DANGER_ALARM = "DANGER-ALARM";
    private static final String APP_STATE_TEST_ALERT = "TEST-ALERT";
    /**
     * Offset of time calculated from start of soft alert mode to start check if soft alert mode
     * left without activity
     */
    public static final int SOFT_ALERT_OFFSET_MILIS = 10000;
    /**
     * Start to vibrate
     */
    public static final int SOFT_ALERT_VIBRO_OFFSET_MILIS = 3000;

    public static final int SOFT_ALERT_VIBRO_DELTA_MILIS = 300;

    /**
     * Default soft alert start time when none is stored.
     */
    private static final int DEFAULT_VALUE_NEW_TIME_START = -1;
    /**
     * Default timer step of soft alert
     */
    private static final int DEFAULT_VALUE_STEP_SA = 0;
    private static final int DEFAULT_VALUE_REDIAL_COUNT = 1;


    /**
     * This default is read from Session each time: 0 when man-down is enabled by default,
     * otherwise 2. It applies only while no value is stored.
     */
    private static int getDefaultValueFallingFeature() {
        return Session.getInstance().getMandownEnabledByDefault() ? 0 : 2;
    }

    private static final int DEFAULT_VALUE_FALLING_DELAY = 300;
    private static final int DEFAULT_VALUE_SENSITIVITY = 25;

    private static final String DEFAULT_VALUE_PIN_DOB = "1111";
    private static final String DEFAULT_VALUE_PROFILE_NAME = "deterrent";

    private static final String SHARED_PREFERENCES_FILE_NAME = "storage_preferences";

    /**
     * Created eagerly, but its fields stay null until getInstance is first called.
     */
    private static final Storage instance = new Storage();

    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    /**
     * Setters only queue values on the shared editor, while getters read the stored preferences. A
     * value set here is not read back until save, release or the next getInstance.
     */
    public Storage setDontShowAgainPermissionChecked(boolean checked) {
        mEditor.putBoolean(PREF_KEY_DONT_SHOW_PERMISSIONS_CHECKED, checked);
        return this;
    }

    public boolean getDontShowAgainPermissionChecked() {
        return mSharedPreferences.getBoolean(PREF_KEY_DONT_SHOW_PERMISSIONS_CHECKED, false);
    }

    public enum TriggerType {
        PressAndHold(1), Shake(2), Mandown(3), Button(4), Meeting(5), Journey(6), Duress(7), VSN(8),
        Stealth(9), Flic1(10), Flic2(11);

        public final int value;

        TriggerType(int type) {
            value = type;
        }

        /**
         * Any unknown value, including 0, maps to PressAndHold instead of throwing.
         */
        public static TriggerType getByValue(int value) {
            for (TriggerType type : values()) {
                if (type.value == value)
                    return type;
            }
            return TriggerType.PressAndHold;
        }
    }

    /**
     * Every call re-runs init, so edits still queued by an earlier caller are applied before a
     * fresh editor opens. All callers share this one instance and its editor.
     */
    public static Storage getInstance(Context context) {
        instance.init(context);
        return instance;
    }

    /**
     * The pending editor is applied before it is replaced. Otherwise values that were queued but
     * never saved would be lost with the old editor.
     */
    private void init(Context context) {
        if (mEditor != null) {
            mEditor.apply();
            mEditor = null;
        }
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }

    /**
     * Writes the queued values synchronously. The same editor stays in place for later setters.
     */
    public Storage save() {
        mEditor.commit();
        return this;
    }

    /**
     * Queued values are flushed asynchronously, then both fields are nulled. Every getter and
     * setter then throws NullPointerException until getInstance is called again.
     */
    public void release() {
        mEditor.apply();
        mEditor = null;
        mSharedPreferences = null;
    }

    public Storage setProfile(String profile) {
        mEditor.putString(PREF_KEY_PROFILE_NAME, profile);
        return this;
    }

    public String getProfile() {
        return mSharedPreferences.getString(PREF_KEY_PROFILE_NAME, DEFAULT_VALUE_PROFILE_NAME);
    }

    /**
     * Writes the pin_dob key that getPin reads, not the pin key used by setPincode and getPincode.
     * The two values are stored separately.
     */
    public Storage setPin(String pin) {
        mEditor.putString(PREF_KEY_PIN_DOB, pin);
        return this;
    }

    public Boolean getGhostModeHintDoNotShowAgain() {
        return mSharedPreferences.getBoolean(PREF_KEY_DO_NOT_SHOW_HINT_AGAIN, false);
    }

    public Storage setGhostModeHintDoNotShowAgain(boolean doNotShowAgain) {
        mEditor.putBoolean(PREF_KEY_DO_NOT_SHOW_HINT_AGAIN, doNotShowAgain);
        return this;
    }


    public String getPin() {
        return mSharedPreferences.getString(PREF_KEY_PIN_DOB, DEFAULT_VALUE_PIN_DOB);
    }

    public Storage setChatSoundEnabled(boolean isEnabled) {
        mEditor.putBoolean(PREF_KEY_CHAT_SOUND, isEnabled);
        return this;
    }

    public Boolean getChatSoundEnabled() {
        return mSharedPreferences.getBoolean(PREF_KEY_CHAT_SOUND, true);
    }

    /**
     * The key is the prefix joined directly to the profile. For example, profile "deterrent" gives
     * "desktop_pic_fordeterrent", and a null profile gives the suffix "null". Returns null when
     * nothing is stored.
     */
    public String getWallpaperPath(String profile) {
        return mSharedPreferences.getString(PREF_KEY_DESKTOP_PIC_FOR + profile, null);
    }

    public Storage setWallpaperPath(String path, String profile) {
        mEditor.putString(PREF_KEY_DESKTOP_PIC_FOR + profile, path);
        return this;
    }

    /**
     * Returns -1 when no start time has been stored.
     */
    public long getNewTimeStart() {
        return mSharedPreferences.getLong(PREF_KEY_SOFT_ALERT_TIME_START_MILLIS, DEFAULT_VALUE_NEW_TIME_START);
    }

    public int getStepSA() {
        return mSharedPreferences.getInt(PREF_KEY_STEP_SA, DEFAULT_VALUE_STEP_SA);
    }

    /**
     * Soft alarm status.
     *
     * @return status of alarm
     */
    public boolean getAlarmStatus() {
        return mSharedPreferences.getBoolean(PREF_KEY_SOFT_ALARM_STATUS, false);
    }

    public Storage setAlarmStatus(boolean alarmStatus) {
        mEditor.putBoolean(PREF_KEY_SOFT_ALARM_STATUS, alarmStatus);
        return this;
    }

    /**
     * Set new start time and number of timer step
     *
     * @param newTimeStart new start time
     * @param stepSA       number of timer step
     * @return link to this
     */
    public Storage setNewTimeStart(long newTimeStart, int stepSA) {
        // Both values are queued on the same editor, so the next save or apply writes them
        // together.
        mEditor.putLong(PREF_KEY_SOFT_ALERT_TIME_START_MILLIS, newTimeStart);
        mEditor.putInt(PREF_KEY_STEP_SA, stepSA);
        return this;
    }

    /**
     * Stores the Session default explicitly, so later changes to that default no longer affect
     * this setting.
     */
    public Storage resetMandownEnabled() {
        return setMandownEnabled(Session.getInstance().getMandownEnabledByDefault());
    }

    public boolean getMandownEnabled() {
        // With no stored value, the result follows the current Session default rather than a fixed
        // constant.
        return mSharedPreferences.getBoolean(PREF_KEY_MAN_DOWN_MEETING, Session.getInstance().getMandownEnabledByDefault());
    }

    public Storage setMandownEnabled(boolean enabled) {
        mEditor.putBoolean(PREF_KEY_MAN_DOWN_MEETING, enabled);
        return this;
    }

    public boolean getGhostModeEnabledOnLogin() {
        return mSharedPreferences.getBoolean(PREF_KEY_GHOST_MODE_ON_LOGIN, false);
    }

    public Storage setGhostModeEnabledOnLogin(boolean enabled) {
        mEditor.putBoolean(PREF_KEY_GHOST_MODE_ON_LOGIN, enabled);
        return this;
    }

    /**
     * Is software alert currently is being executed
     *
     * @return currently being executed
     */
    public boolean getSoftAlertStatus() {
        return mSharedPreferences.getBoolean(PREF_KEY_SOFT_ALERT_STATUS, false);
    }

    /**
     * Security app soft alert mode currently is being executed or not
     *
     * @param status currently being executed?
     */
    public Storage setSoftAlertStatus(boolean status) {
        mEditor.putBoolean(PREF_KEY_SOFT_ALERT_STATUS, status);
        return this;
    }

    public String getLogin() {
        return mSharedPreferences.getString(PREF_KEY_LOGIN, "");
    }

    public Storage setLogin(String login) {
        mEditor.putString(PREF_KEY_LOGIN, login);
        return this;
    }

    /**
     * Returns the stored value when it is not empty, otherwise converts the legacy numeric phone
     * code. A legacy value that is not an integer makes Integer.parseInt throw
     * NumberFormatException. When neither value is stored, the result is "".
     */
    public String getCountryCode2() {
        String countryCode = mSharedPreferences.getString(PREF_KEY_COUNTRY_CODE_2, "");
        if (countryCode != null && !countryCode.isEmpty())
            return countryCode;

        // Fallback - derive from the legacy phone code setting
        String legacyCode = mSharedPreferences.getString(PREF_KEY_COUNTRY_CODE, "");
        if (!legacyCode.isEmpty())
            return RegistrationManager_.getInstance_(Session.context).phoneCodeToCountryCode(Integer.parseInt(legacyCode));

        return legacyCode;
    }

    public Storage setCountryCode2(String countryCode) {
        mEditor.putString(PREF_KEY_COUNTRY_CODE_2, countryCode);
        return this;
    }

    public String getPhone() {
        return mSharedPreferences.getString(PREF_KEY_PHONE, "");
    }

    public Storage setPhone(String phone) {
        mEditor.putString(PREF_KEY_PHONE, phone);
        return this;
    }

    public String getPincode() {
        return mSharedPreferences.getString(PREF_KEY_PIN, "");
    }

    public Storage setPincode(String pincode) {
        mEditor.putString(PREF_KEY_PIN, pincode);
        return this;
    }

    public String getPass() {
        return mSharedPreferences.getString(PREF_KEY_PASSWORD, "");
    }

    public Storage setPass(String pass) {
        mEditor.putString(PREF_KEY_PASSWORD, pass);
        return this;
    }

    public Storage setRedialCount(int redialCount) {
        mEditor.putInt(PREF_KEY_REDIAL_COUNT, redialCount);
        return this;
    }

    public int getRedialCount() {
        return mSharedPreferences.getInt(PREF_KEY_REDIAL_COUNT, DEFAULT_VALUE_REDIAL_COUNT);
    }

    public Storage setTrakingLevel(int level) {
        mEditor.putInt(PREF_KEY_TRACKING_LEVEL, level);
        return this;
    }

    public int getTrakingLevel() {
        return mSharedPreferences.getInt(PREF_KEY_TRACKING_LEVEL, LocationService.TrackingLevel.NORMAL.getIdTrackingLevel());
    }

    public Storage setUOMIsMetric(boolean level) {
        mEditor.putBoolean(PREF_KEY_UOM, level);
        return this;
    }

    public boolean getUOMIsMetric() {
        return mSharedPreferences.getBoolean(PREF_KEY_UOM, true);
    }

    public Storage setFallingDelay(int level) {
        mEditor.putInt(PREF_KEY_SET_FALLING_DELAY, level);
        return this;
    }

    public int getFallingDelay() {
        return mSharedPreferences.getInt(PREF_KEY_SET_FALLING_DELAY, DEFAULT_VALUE_FALLING_DELAY);
    }

    public int isFallinEnable() {
        return mSharedPreferences.getInt(PREF_KEY_SET_FALLING_FEATTURE, getDefaultValueFallingFeature());
    }

    public Storage setFallinfFeature(int enable) {
        mEditor.putInt(PREF_KEY_SET_FALLING_FEATTURE, enable);
        return this;
    }

    public Storage setSensitivity(int enable) {
        mEditor.putInt(PREF_KEY_SENSITIVITY, enable);
        return this;
    }

    public int getSensitivity() {
        return mSharedPreferences.getInt(PREF_KEY_SENSITIVITY, DEFAULT_VALUE_SENSITIVITY);
    }

    public Storage setFirstAppLaunch(boolean isFirstLaunch) {
        mEditor.putBoolean(PREF_KEY_FIRST_APP_START, isFirstLaunch);
        return this;
    }

    public boolean isAppFirstLaunch() {
        return mSharedPreferences.getBoolean(PREF_KEY_FIRST_APP_START, true);
    }

    /**
     * Bypasses the shared editor and applies at once, so this value is stored without save or
     * release.
     */
    public void enableAutologin(boolean toEnable) {
        mSharedPreferences.edit().putBoolean(PREF_KEY_ENABLE_AUTOLOGIN, toEnable).apply();
    }

    public boolean isAutologinEnabled() {
        return mSharedPreferences.getBoolean(PREF_KEY_ENABLE_AUTOLOGIN, true);
    }

    /**
     * Like enableAutologin, this is written at once and does not depend on the shared editor.
     */
    public void enableBiometricLogin(boolean toEnable) {
        mSharedPreferences.edit().putBoolean(PREF_KEY_ENABLE_BIOMETRIC, toEnable).apply();
    }

    public boolean isBiometricEnabled() {
        return mSharedPreferences.getBoolean(PREF_KEY_ENABLE_BIOMETRIC, true);
    }


    /**
     * TRACK and TEST_ALARM both have value -1, so getValue cannot tell them apart. Compare the
     * constant or its text instead.
     */
    public enum AppState {
        TRACK(APP_STATE_TRACK, -1),
        ALARM(APP_STATE_ALARM, 2),
        DANGER_ALARM(APP_STATE_DANGER_ALARM, 3),
        TEST_ALARM(APP_STATE_TEST_ALERT, -1);

        private final String text;
        private final int value;

        AppState(String text, int value) {
            this.text = text;
            this.value = value;
        }

        @Override
        public String toString() {
            return this.text;
        }

        public final int getValue() {
            return value;
        }

        /**
         * Parses the text produced by toString back into a constant. Null or any other string
         * throws UnsupportedOperationException. Because the constant is the receiver of equals, a
         * null state does not cause NullPointerException.
         */
        public static AppState valueOF(String state) {
            if (APP_STATE_TRACK.equals(state))
                return TRACK;
            else if (APP_STATE_ALARM.equals(state))
                return ALARM;
            else if (APP_STATE_DANGER_ALARM.equals(state))
                return DANGER_ALARM;
            else if (APP_STATE_TEST_ALERT.equals(state))
                return TEST_ALARM;
            else
                throw new UnsupportedOperationException("Unsupported state '" + state + "'");
        }
    }
}
