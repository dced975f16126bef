/*
 * Gson-mapped settings payload whose nested SettingsData holds the server's per-account switches,
 * colours, timings and menu configuration. Field initializers and the constructor supply the
 * values kept when a key is missing from the JSON. After deserialization, preprocessSettings must
 * run before getDynamicButtons or evidences_drawable are read, because it builds the dynamic menu
 * buttons from three flat name/link/icon slots and resolves the evidences icon and label.
 * getDisableLocationSharing also depends on the remote feature config held in Session.
 */
package com.mm.neopanicguard.neopg.objects.login;

import android.graphics.drawable.Drawable;

import com.google.gson.annotations.SerializedName;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.RemoteConfig_;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse;
import com.mm.neopanicguard.neopg.objects.ReportCategory;

import java.util.ArrayList;
import java.util.List;

public class SettingsResponse extends DefaultJsonResponse {
    @SerializedName("data")
    private SettingsData mAuthData;

    public SettingsData getData() {
        return mAuthData;
    }

    public static class SettingsData {

        /**
         * Gson uses this no-arg constructor when it is present, so disableLocationSharing stays
         * true unless the JSON sets it.
         */
        public SettingsData() {
            disableLocationSharing = true;
        }

        @SerializedName("language")
        public Long language;

        @SerializedName("shake_strength")
        public Integer shakeStrength;

        @SerializedName("vibration_in_alert")
        public Boolean vibrationInAlert;

        @SerializedName("vibration_in_tracking")
        public Boolean vibrationInTracking;

        /**
         * Primitive booleans read as false when the key is missing, while Boolean fields such as
         * vibrationInAlert read as null.
         */
        @SerializedName("pulse_enabled")
        public boolean pulse_enabled;

        @SerializedName("inside_footprint")
        public boolean inside_footprint;

        @SerializedName("application_chat")
        public boolean chatEnabled = false;

        @SerializedName("state_emergency_service")
        public String stateEmergencyService = "";

        @SerializedName("enable_safe_places")
        public boolean enable_safe_places;

        @SerializedName("enable_evidences")
        public boolean enable_evidences;

        @SerializedName("evidences_button_icon")
        public String evidences_button_icon;

        @SerializedName("evidences_button_name")
        public String evidences_button_name;

        @SerializedName("enable_checkins")
        public boolean enableCheckins = false;

        @SerializedName("date_format")
        public String dateFormat = "";

        @SerializedName("enable_ghost_mode")
        public boolean ghostModeEnabled = false;

        @SerializedName("app_burger_menu_colour")
        public String app_burger_menu_colour;

        @SerializedName("ghost_mode_default_enabled")
        public boolean ghostModeEnabledByDefault = false;

        @SerializedName("hearbeat_enabled")
        public boolean heartbeat_enabled;

        @SerializedName("report_categories")
        public List<ReportCategory> report_categories;

        @SerializedName("disable_app_tutorial")
        public boolean disable_app_tutorial;

        @SerializedName("mobile_app_features")
        public String custom_app_features;

        /**
         * Initialized fields like this keep their default when the key is absent, so the colour
         * fields below fall back to these hex strings.
         */
        @SerializedName("reports")
        public int reports = 0;

        @SerializedName("primary")
        public String primary = "#E24191";

        @SerializedName("primary_bg")
        public String primary_bg = "#202854";

        @SerializedName("primary_font")
        public String primary_font = "#FFFFFF";

        @SerializedName("primary_button")
        public String primary_button = "#E24191";

        @SerializedName("primary_button_outline")
        public String primary_button_outline = "#F146CF";

        @SerializedName("primary_button_font")
        public String primary_button_font = "#FFFFFF";

        @SerializedName("secondary_bg")
        public String secondary_bg = "#FFFFFF";

        @SerializedName("secondary_font")
        public String secondary_font = "#000000";

        @SerializedName("tick_green")
        public String tick_green = "#58E01E";

        @SerializedName("nav_bg_color")
        public String custom_app_top_bar_bg_color;

        @SerializedName("logo")
        public String custom_app_logo;

        @SerializedName("nav_font_color")
        public String custom_app_font_color;

        @SerializedName("mobile_app_disclaimer")
        public String mobile_app_disclaimer;

        @SerializedName("mobile_app_disclaimer_confirmation")
        public String mobile_app_disclaimer_confirmation;

        /**
         * Defaults to 3 for shake length and 6 for press-and-hold when the server sends neither
         * value; the unit is not shown here.
         */
        @SerializedName("shake_length")
        public Integer shakeLength = 3;

        @SerializedName("press_and_hold_length")
        public Integer pressAndHoldLength = 6;

        @SerializedName("app_pin")
        public String appPin;

        @SerializedName("app_duress_pin")
        public String appDuress;

        @SerializedName("evidences_video_duration")
        public Integer evidences_video_duration;

        @SerializedName("mandown_default_enabled")
        public int mandown_default_enabled = 0;

        @SerializedName("mandown_sensitivity")
        public Integer mandownSensitivity;

        @SerializedName("enable_flic")
        public Boolean flicEnabled;

        @SerializedName("enable_flic_2")
        public Boolean flic2Enabled;

        @SerializedName("flic_app_id")
        public String flicAppId;

        @SerializedName("flic_app_secret")
        public String flicAppSecret;

        @SerializedName("enable_inreach")
        public Boolean inreachEnabled;


        @SerializedName("alarm_second_shake")
        public Boolean alarmSecondShake;

        @SerializedName("alert_trial_hours")
        public long alert_trial_hours;

        @SerializedName("support_website")
        public String supportUrl;

        @SerializedName("falling_seconds")
        public Float fallingSeconds;

        @SerializedName("falling_sensitivity")
        public Long fallingSensitivity;

        @SerializedName("user_payment_stripe_parameters")
        public UserPaymentStripe userPaymentStripe;

        @SerializedName("calendar_view_light")
        public Boolean calendar_view_light = true;

        /**
         * The three buttonsN name/link/icon triples are read only by preprocessSettings; a slot
         * counts only when its link is non-null.
         */
        @SerializedName("app_dynamic_menu_buttons1_name")
        public String app_dynamic_menu_buttons1_name;

        @SerializedName("app_dynamic_menu_buttons1_link")
        public String app_dynamic_menu_buttons1_link;

        @SerializedName("app_dynamic_menu_buttons1_icon")
        public String app_dynamic_menu_buttons1_icon;

        @SerializedName("app_dynamic_menu_buttons2_name")
        public String app_dynamic_menu_buttons2_name;

        @SerializedName("app_dynamic_menu_buttons2_link")
        public String app_dynamic_menu_buttons2_link;

        @SerializedName("app_dynamic_menu_buttons2_icon")
        public String app_dynamic_menu_buttons2_icon;

        @SerializedName("app_dynamic_menu_buttons3_name")
        public String app_dynamic_menu_buttons3_name;

        @SerializedName("app_dynamic_menu_buttons3_link")
        public String app_dynamic_menu_buttons3_link;

        @SerializedName("app_dynamic_menu_buttons3_icon")
        public String app_dynamic_menu_buttons3_icon;

        @SerializedName("journey_prompt_time_sec")
        public long journeyPromptTimeSec;
        @SerializedName("journey_prompt_distance_m")
        public int journeyPromptDistance;
        /**
         * Private, so every read goes through getDisableLocationSharing, which can override it.
         */
        @SerializedName("disable_location_sharing")
        private Boolean disableLocationSharing;

        /**
         * Returns true whenever the remote config lacks the "ec" feature, whatever the server
         * sent; only with that feature does the stored value (default true) come through.
         */
        public Boolean getDisableLocationSharing() {
            if (!RemoteConfig_.getInstance_(Session.context).hasFeature("ec")) {
                return true;
            } else {
                return disableLocationSharing;
            }
        }

        /**
         * Must run after deserialization; it fills mDynamicButtons and evidences_drawable and may
         * rewrite evidences_button_name in place.
         */
        public void preprocessSettings(){
            List<OAuthAppDynamicMenuButton> dynamicButtons = new ArrayList<OAuthAppDynamicMenuButton>();
            // Slots are checked in order 1, 2, 3, so if only slots 1 and 3 have links, the list
            // holds two buttons with slot 3 at position 1. Name and icon may be null.
            if(app_dynamic_menu_buttons1_link != null)
                dynamicButtons.add(new OAuthAppDynamicMenuButton(app_dynamic_menu_buttons1_name, app_dynamic_menu_buttons1_link,  app_dynamic_menu_buttons1_icon));
            if(app_dynamic_menu_buttons2_link != null)
                dynamicButtons.add(new OAuthAppDynamicMenuButton(app_dynamic_menu_buttons2_name, app_dynamic_menu_buttons2_link,  app_dynamic_menu_buttons2_icon));
            if(app_dynamic_menu_buttons3_link != null)
                dynamicButtons.add(new OAuthAppDynamicMenuButton(app_dynamic_menu_buttons3_name, app_dynamic_menu_buttons3_link,  app_dynamic_menu_buttons3_icon));

            // An empty list is stored as null, so callers of getDynamicButtons must test for null
            // rather than for emptiness.
            mDynamicButtons = (dynamicButtons.size() > 0) ? dynamicButtons : null;

            // When evidences are disabled, neither the drawable nor the localized name is
            // produced.
            if(enable_evidences) {
                // Takes the intrinsic height of the home menu icon so the downloaded evidences
                // icon is scaled to the same square size as that icon.
                int mSizeIcon = Session.context.getResources().getDrawable(R.drawable.ic_menu_home).getIntrinsicHeight();
                if (evidences_button_icon != null) {
                    evidences_drawable =  Session.drawableFromUrl(Session.context.getApplicationContext(), evidences_button_icon, mSizeIcon, mSizeIcon);
                }

                // If the name matches a string resource it is swapped for the localized text;
                // otherwise the raw server value is kept.
                int resourceId = evidences_button_name == null ? 0 : Session.unwrappedContext.getResources().getIdentifier(
                        evidences_button_name, "string", Session.context.getPackageName()
                );
                if (resourceId != 0) {
                    evidences_button_name = Session.context.getString(resourceId);
                }
            }
        }

        @SerializedName("top_countries")
        public ArrayList<String> top_countries;

        @SerializedName("user")
        public User user;
        public int tracking_level_low = 15;
        public int tracking_level_medium = 10;
        public int tracking_level_high = 5;
        /**
         * Transient, so Gson ignores it; it is null until preprocessSettings loads it.
         */
        public transient Drawable evidences_drawable;

        /**
         * Returns null before preprocessSettings has run, or when no slot has a link.
         */
        public List<OAuthAppDynamicMenuButton> getDynamicButtons() {
            return mDynamicButtons;
        }

        List<OAuthAppDynamicMenuButton> mDynamicButtons;


        public class UserPaymentStripe {

            @SerializedName("key")
            public String key;
        }

        /**
         * coupon_code_used_at defaults to an empty string, not null, when the user object lacks
         * it.
         */
        public static class User {
            public String coupon_code_used_at = "";
        }
    }

}
