/*
 * Holds app-wide session state in one lazily created singleton plus many mutable static fields:
 * profile options, tracking intervals, journey and meeting flags, and cached server responses.
 * Login, settings and registration responses are stored as Gson JSON in the private
 * "session_preferences" file, and each getter parses the stored text again. The static context
 * must be assigned before the first getInstance call, because the constructor opens the
 * preferences through it. The stored settings feed the button, PIN and mandown getters. signOut
 * resets the journey and meeting statics and removes the stored login response.
 */
package com.mm.neopanicguard.neopg.cache;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mm.neopanicguard.neopg.Application;
import com.mm.neopanicguard.neopg.RemoteConfig_;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.objects.DangerZonesResponseJson;
import com.mm.neopanicguard.neopg.objects.DirectionGson;
import com.mm.neopanicguard.neopg.objects.EmergencyContactsResponseJson;
import com.mm.neopanicguard.neopg.objects.EmergencyGroupsResponseJson;
import com.mm.neopanicguard.neopg.objects.FlespiConfigJsonResponse;
import com.mm.neopanicguard.neopg.objects.JourneyDataResponseJson;
import com.mm.neopanicguard.neopg.objects.Place;
import com.mm.neopanicguard.neopg.objects.login.LoginResponse;
import com.mm.neopanicguard.neopg.objects.login.SettingsResponse;
import com.mm.neopanicguard.neopg.objects.registration.RegistrationSettings;
import com.mm.neopanicguard.neopg.util.L;
import com.mm.neopanicguard.neopg.util.Utils;
import com.dalbedor.reportingtool.models.ReportsConfig;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session {

	public int meetingHours;
	public int meetingMinutes;

	private static Session mInstance;
	/**
	 * Must be set before getInstance is first called, since the private constructor dereferences
	 * it to open the preferences file.
	 */
	public static Context context;
	public static Application unwrappedContext;
	public static float screenDensityScale = 1.0f;

	public static String PROFILE_CURRENT = "";
	public static boolean PROFILE_PULSE = true;
	public static boolean PROFILE_ALARM = true;
	public static boolean PROFILE_HEARTBEAT = true;
	public static boolean PROFILE_SHAKE_TO_ACTIVATE = true;
	public static int PROFILE_SHAKE_LENGTH = 0;
	public static int PROFILE_SHAKE_STRENGTH = 55;
	public static int PROFILE_TOUCH_AND_HOLD_LENGTH = 6;
	public static boolean PROFILE_VIDEORECORDING = true;
	public static int PROFILE_LENGTH_OF_VIDEO = 10;
	public static int PROFILE_NUMBERS_OF_VIDEO = 1;
	public static boolean SOFT_ALERT = false;
	public static boolean USE_FRONT_CAMERA = false;
	public static String PROFILE_ALERT_SCREEN_NAME = "";
	public static String ACCESS_TOKEN;
	public static String FCM_TOKEN = "";
	/**
	 * Milliseconds; the low, medium and high levels all start at the same 30000.
	 */
	public static int TRACKING_UPDATE_TIME_LOW = 30000;	// 30 seconds
	public static int TRACKING_UPDATE_TIME_MEDIUM = 30000;
	public static int TRACKING_UPDATE_TIME_HIGH = 30000;
	private static String PREFS_KEY_LAST_ACCESS_TOKEN = "PREFS_KEY_LAST_ACCESS_TOKEN";
	private static String PREFS_KEY_LOGIN_RESPONSE_BEAN = "PREFS_KEY_LOGIN_RESPONSE_BEAN";
	/**
	 * Shares the BEAN key string, so clearUserResponse removing PREFS_KEY_LOGIN_RESPONSE_BEAN
	 * deletes exactly the JSON written by setLoginResponse.
	 */
	private static String PREFS_KEY_LOGIN_RESPONSE_JSON = PREFS_KEY_LOGIN_RESPONSE_BEAN;
	private static String PREFS_KEY_SETTINGS_RESPONSE_JSON = "PREFS_KEY_SETTINGS_RESPONSE_BEAN";
	private static String PREFS_KEY_REGISTRATION_SETTINGS_JSON= "PREFS_KEY_REGISTRATION_SETTINGS";

	private static final String SHARED_PREFERENCES_FILE_NAME = "session_preferences";
	public static Storage.AppState appState = Storage.AppState.TRACK;

	public static String EVENT_ID = null;

	public String phoneNumber;
	public String countryCode2;
	public String email;

	public String pin;

	public String password;

	public String welcomeScreenSlides;

	public boolean resetPasswordHintShow = false;
	public boolean shouldCloseDrawer = false;

	public Date subscriptionDelayedUntil;
	public static Boolean mandownEnabledByDefault = false;


	private boolean currentNumberWarningShown = false;
	
	public boolean resetRegistrationDetails = false;
	public boolean userDataRequested = false;

    public static FlespiConfigJsonResponse flespiConfig;
    public static ReportsConfig config;
	public static DangerZonesResponseJson dangerZonesResponseJson;
	public static DangerZonesResponseJson footprintsResponseJson;
	public static JourneyDataResponseJson destinationListJson;

	public static EmergencyContactsResponseJson emergencyContactsResponseJson;
	public static EmergencyGroupsResponseJson emergencyGroupsResponseJson;
	public static Boolean SHOULD_SHOW_SIMSERIAL_WARNING = false;

	/**
	 * Null or empty input leaves the previous date unchanged. Text that does not parse as
	 * yyyy-MM-dd is rethrown as an unchecked RuntimeException wrapping the ParseException.
	 */
	public void setSubscriptionDelayedUntil(String delayedUntil) {
		if (delayedUntil != null && !delayedUntil.isEmpty()) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				this.subscriptionDelayedUntil = sdf.parse(delayedUntil);
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static boolean MANDOWN_FLAG = false;

	public static boolean wasShownForCurrentAccount = false;

	public static boolean changePhonePromptShown = false;

	public static boolean REGULAR_LOGOUT = false;

    public static Intent meetingTimerService;

	private SharedPreferences mSharedPreferences;


	private Session() {
		mSharedPreferences = context.getSharedPreferences(
				SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Lazy creation without synchronization. The instance lives for the process, so the
	 * preferences handle is bound to whatever context was set at the first call.
	 */
	public static Session getInstance() {
        if (mInstance == null) {
            mInstance = new Session();
        }
        return mInstance;
	}

	/**
	 * Writes asynchronously via apply. Any exception during serialization is logged and swallowed,
	 * leaving the previously stored value in place.
	 */
	public void setLoginResponse(LoginResponse response) {
		try {
			Gson gson = new Gson();
			Editor editor = mSharedPreferences.edit();
			Type type = new TypeToken<LoginResponse>() {}.getType();
			String json = gson.toJson(response, type);

			editor.putString(PREFS_KEY_LOGIN_RESPONSE_JSON, json);
			editor.apply();
		
		} catch (Exception e) {
			L.e(e.getMessage(), e);
		}
	}

	/**
	 * Returns a freshly deserialized object on each call, so changes to it are not persisted.
	 * Returns null when nothing is stored, because the default is the empty string.
	 */
	public LoginResponse getLoginResponse() {
		LoginResponse response = null;
		String jsonString = mSharedPreferences.getString(
				PREFS_KEY_LOGIN_RESPONSE_JSON, "");
		if (!TextUtils.isEmpty(jsonString)) {
			Gson gson = new Gson();
			Type type = new TypeToken<LoginResponse>() {}.getType();
			response = gson.fromJson(jsonString, type);
		}
		return response;
	}

	public void setLastAccessToken(String token) {
		Editor editor = mSharedPreferences.edit();

		editor.putString(PREFS_KEY_LAST_ACCESS_TOKEN, token);
		editor.apply();
	}

	public String getLastAccessToken() {
		return mSharedPreferences.getString(PREFS_KEY_LAST_ACCESS_TOKEN,
				"");
	}

	/**
	 * Mutates the caller's object before storing: both lengths are reduced by one, so a server
	 * pressAndHoldLength of 6 is stored and later read back as 5. Passing the same object twice
	 * subtracts twice. If getData() is null, the exception is logged and nothing is written.
	 */
	public void setSettingsResponse(SettingsResponse response) {
		try {
			response.getData().pressAndHoldLength = response.getData().pressAndHoldLength - 1; 
			response.getData().shakeLength = response.getData().shakeLength - 1; 
			Gson gson = new Gson();
			Editor editor = mSharedPreferences.edit();
			Type type = new TypeToken<SettingsResponse>() {}.getType();
			String json = gson.toJson(response, type);
			editor.putString(PREFS_KEY_SETTINGS_RESPONSE_JSON, json);
			editor.apply();
		} catch (Exception e) {
			L.e(e.getMessage(), e);
		}
	}

	/**
	 * False when no settings are stored. Any nonzero mandown_default_enabled value counts as
	 * enabled, not just 1.
	 */
	public boolean getMandownEnabledByDefault() {
		return (getSettingsData() != null) && (getSettingsData().mandown_default_enabled != 0);
	}

	public SettingsResponse getSettingsResponse() {
		SettingsResponse response = null;
		String jsonString = mSharedPreferences.getString(
				PREFS_KEY_SETTINGS_RESPONSE_JSON, "");
		if (!TextUtils.isEmpty(jsonString)) {
			Gson gson = new Gson();
			Type type = new TypeToken<SettingsResponse>() {}.getType();
			response = gson.fromJson(jsonString, type);
		} 
	
		return response;
	}

	/**
	 * Parses the stored JSON on every call; methods that call it twice, such as getFlicEnabled,
	 * parse twice.
	 */
	public SettingsResponse.SettingsData getSettingsData() {
		final SettingsResponse settingsResponse = getSettingsResponse();
		if (settingsResponse == null) return null;
		return settingsResponse.getData();
	}

	public void setRegistrationSettings(RegistrationSettings response) {
		try {
			Gson gson = new Gson();
			Editor editor = mSharedPreferences.edit();
			Type type = new TypeToken<RegistrationSettings>() {}.getType();
			String json = gson.toJson(response, type);
			editor.putString(PREFS_KEY_REGISTRATION_SETTINGS_JSON, json);
			editor.apply();
		} catch (Exception e) {
			L.e(e.getMessage(), e);
		}

	}

	public RegistrationSettings getRegistrationSettings() {

		String jsonString = mSharedPreferences.getString(
				PREFS_KEY_REGISTRATION_SETTINGS_JSON, "");
		if (!TextUtils.isEmpty(jsonString)) {
			Gson gson = new Gson();
			Type type = new TypeToken<RegistrationSettings>() {}.getType();
			return gson.fromJson(jsonString, type);
		}

		return null;
	}

	public static void updateEventID() {
		EVENT_ID = Utils.getEventId();
	}

	/**
	 * Assigns new empty objects rather than clearing the old ones, so references held elsewhere
	 * keep their contents. legs, startPosition and journeyStartTime are left untouched.
	 */
	public static void clearJourneyStatus() {
		startPoint = new Place();
		destinationPoint = new Place();
		myRoute = new ArrayList<>();
		isJourneyStart = false;
		myRoute = new ArrayList<>();
		googleDirectionsCoords = new ArrayList<>();
	}

	public static void clearMeetingStatus() {
		isMeetingRunning = false;

	}

	/**
	 * Uses synchronous commit, so the removal is on disk before returning. Settings, registration
	 * settings and the last access token remain stored.
	 */
	public void clearUserResponse() {
		Editor editor = mSharedPreferences.edit();
		editor.remove(PREFS_KEY_LOGIN_RESPONSE_BEAN);
		editor.commit();
		
		emergencyContactsResponseJson = null;
		EVENT_ID = null;
	}

	/**
	 * Journey and meeting statics are reset first, then the persisted login response and cached
	 * contacts are dropped.
	 */
	public void signOut() {
		// clear journey/meeting data and the stored login response
		clearJourneyStatus();
		clearMeetingStatus();
		clearUserResponse();
	}

	public static Place destinationPoint = new Place();
	public static Place startPoint = new Place();

	public static Place myCurrentLocation = new Place();

	public static ArrayList<LatLng> myRoute = new ArrayList<>();

	public static ArrayList<LatLng> googleDirectionsCoords = new ArrayList<>();
	public static DirectionGson.Legs legs = null;

	public static LatLng startPosition;

	public static long journeyStartTime;
	public static boolean isJourneyStart;
	public static boolean isMeetingRunning;

	public static Location lastLocation;

    /**
     * Performs a blocking network read on the calling thread. Only an IOException or content that
     * cannot be decoded as an image is turned into a null return.
     */
    public static Drawable drawableFromUrl(Context context, String url, int width, int height) {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            // A malformed URL raises MalformedURLException, an IOException, and yields null.
            // Exceptions that are not IOExceptions, such as the cast failing for a non-HTTP URL,
            // propagate to the caller.
            connection = (HttpURLConnection) new URL(url)
                    .openConnection();
            connection.connect();

            input = connection.getInputStream();
            Bitmap decoded = BitmapFactory.decodeStream(input);
            if (decoded == null) {
                return null;
            }
            // Scales to exactly width by height without keeping the aspect ratio. Passing false
            // disables filtering, so the result is nearest-neighbour sampled.
            Bitmap resized = Bitmap.createScaledBitmap(decoded, width, height, false);

            return new BitmapDrawable(context.getResources(), resized);
        } catch (IOException exc) {
        	Log.e("Session", "drawableFromUrl", exc);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    public static boolean isJourneyMeetingRunning_Journey = false;
	public static boolean isJourneyMeetingRunning_Meeting = false;

	public static boolean isMeetingWithMandown = false;

	/**
	 * Requires both halves; setting only the journey or only the meeting flag still reports false.
	 */
	public static boolean isJourneyMeetingRunning(){
		return isJourneyMeetingRunning_Journey && isJourneyMeetingRunning_Meeting;
    }
    public static void clearJourneyMeeting(){
        isJourneyMeetingRunning_Journey = false;
		isJourneyMeetingRunning_Meeting = false;
    }


	/**
	 * Each value equals the constant's ordinal, 0 through 3.
	 */
	public enum ButtonTypes {
		vsn (0),
		inreach(1),
		flic (2),
		flic2 (3);

		private final int value;

		private ButtonTypes(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Comes only from the remote config feature "panic_button", not from the stored settings.
	 */
	public boolean getButtonEnabled() {
		return RemoteConfig_.getInstance_(context).hasFeature("panic_button");
	}

	/**
	 * Assumes settings are stored; with none, getSettingsData returns null and the field access
	 * throws NullPointerException. A null flicEnabled is treated as disabled.
	 */
	public boolean getFlicEnabled() {

		if (getSettingsData().flicEnabled != null){

			return getSettingsData().flicEnabled;

		}else{

			return false;
		}

	}

	/**
	 * Same precondition and null-as-false rule as getFlicEnabled, applied to flic2Enabled.
	 */
	public boolean getFlic2Enabled() {

		if (getSettingsData().flic2Enabled != null){

			return getSettingsData().flic2Enabled;

		}else{
			return false;
		}
	}

	/**
	 * Constant false, so inreach is never added by getEnabledButtons.
	 */
	public boolean getInReachEnabled() {

		return false;

	}

	public boolean isCurrentNumberWarningShown() {
		return currentNumberWarningShown;
	}

	public void setCurrentNumberWarningShown(boolean currentNumberWarningShown) {
		this.currentNumberWarningShown = currentNumberWarningShown;
	}

	/**
	 * Requires stored settings; the PIN is returned as stored text, so leading zeros are
	 * preserved.
	 */
	public String getAppPin() {
		return getSettingsData().appPin;
	}

	/**
	 * Null appDuress gives null. Otherwise the text must be a decimal int, or a
	 * NumberFormatException is thrown. Leading zeros are lost, so "0123" becomes 123.
	 */
	public Integer getDuressPin() {
		String appDuress = getSettingsData().appDuress;
		return appDuress != null ? Integer.parseInt(appDuress) : null;
	}

	/**
	 * Each button type is checked independently and added in the fixed order vsn, inreach, flic,
	 * flic2. The flic checks need stored settings, so with none this throws instead of returning a
	 * partial list.
	 */
	public List<ButtonTypes> getEnabledButtons()
	{
		List<ButtonTypes> types = new ArrayList<>();
		if (getButtonEnabled())
		{
			types.add(ButtonTypes.vsn);
		}
		if (getInReachEnabled())
		{
			types.add(ButtonTypes.inreach);
		}
		if (getFlicEnabled())
		{
			types.add(ButtonTypes.flic);
		}

		if (getFlic2Enabled())
		{
			types.add(ButtonTypes.flic2);
		}
		return types;

	}

}
