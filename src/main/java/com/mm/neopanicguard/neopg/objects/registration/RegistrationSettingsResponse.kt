/*
 * Reads the JSON reply that carries registration settings and turns its raw payment plan objects
 * into display-ready entries. Gson fills the outer response and the nested SettingsData,
 * ProfileList, AdditionalField and UserPaymentStripe holders from the keys in their
 * @SerializedName annotations. The paymentPlans property walks data.paymentPlans and takes each
 * plan's shared fields. It then expands the plan's per-currency attribute arrays and builds a
 * price line through the companion helpers currencyCodeFromName and periodFromInt. Both data and
 * its plan list must be filled before that property is read, and the list is rebuilt on every
 * read.
 */
package com.mm.neopanicguard.neopg.objects.registration

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.mm.neopanicguard.neopg.cache.Session
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse
import com.mm.neopanicguard.neopg.util.Utils
import java.util.Arrays

/**
 * Inherits success and error from DefaultJsonResponse, while the settings payload itself is read
 * from the data key.
 */
class RegistrationSettingsResponse : DefaultJsonResponse() {
    enum class SubscriptionType(val value: Int) {
        subscription(0),
        onetime(1),
        both(2);

        companion object {
            /**
             * Looks values up by declaration order, which works because each constant's value
             * equals its ordinal: 0, 1 and 2 give subscription, onetime and both, and any other
             * number throws ArrayIndexOutOfBoundsException.
             */
            fun fromInt(i: Int): SubscriptionType {
                return SubscriptionType.values()[i]
            }
        }
    }

    /**
     * The setter is private, so only this class or Gson's reflective field writes change it, and
     * it stays null when the reply has no data key.
     */
    @SerializedName("data")
    var data: SettingsData? = null
        private set

    /**
     * SettingsData has no toString override, so data prints in the default object form, while the
     * error array is expanded element by element.
     */
    override fun toString(): String {
        return ("RegistrationSettingsResponse{" +
                "mAuthData =" + data +
                ", success=" + success +
                ", error=" + Arrays.toString(error) +
                '}')
    }

    // Builds one plan entry per currency and billing period of every raw plan object
    val paymentPlans: List<PaymentPlan>?
        get() {
            // Recomputed on every access, and a read while data or its paymentPlans is null throws
            // NullPointerException from the !! operators.
            val groupedPlans: MutableMap<String, MutableList<PaymentPlan>> = HashMap()
            val finalList = ArrayList<PaymentPlan>()
            for (paymentPlanObject in data!!.paymentPlans!!) {
                var memberLimit = 0
                // A missing invite_limit leaves the limit at 0, which later adds no member text to
                // the price line.
                if (paymentPlanObject["invite_limit"] != null) memberLimit = paymentPlanObject["invite_limit"].asInt
                val title = paymentPlanObject["name"].asString
                val label = paymentPlanObject["label"].asString
                // payment_type goes through fromInt, so a value outside 0 to 2 aborts the whole
                // list with an exception.
                val subscriptionType = SubscriptionType.fromInt(paymentPlanObject["payment_type"].asInt)
                val id = paymentPlanObject["id"].asInt
                // Each key of the attributes object is treated as a currency code such as GBP, and
                // its value must be an array holding one object per billing period.
                val currencyCodes: Set<String> = paymentPlanObject["attributes"].asJsonObject.keySet()
                for (currencyCodeFromAPI in currencyCodes) {
                    // The display symbol, not the raw code, goes into the price text and into the
                    // later plan's currencyCode.
                    val currencySymbol = currencyCodeFromName(currencyCodeFromAPI)
                    for (attributes in paymentPlanObject.getAsJsonObject("attributes")[currencyCodeFromAPI].asJsonArray) {
                        val frequencyInt = attributes.asJsonObject["period"].asInt
                        val price = attributes.asJsonObject["price"].asDouble
                        // promo is passed on unparsed and may be null when the key is absent.
                        val promo: JsonElement? = attributes.asJsonObject["promo"]
                        val html: String? = attributes.asJsonObject["html"]?.asString
                        val button: JsonElement? = attributes.asJsonObject["button"]
                        // A button that is missing or explicitly JSON null both become a Kotlin
                        // null, so asString is only called on a real value.
                        val buttonString = if (button != null && button !is JsonNull) button.asString else null

                        val frequency = periodFromInt(frequencyInt)
                        // A price of zero or less keeps the FREE text, and both branches below
                        // only overwrite it for positive prices.
                        var priceString = "FREE"
                        // The wording depends on Utils.isHollie for the session context. For
                        // example, GBP at 4.99 with period 1 gives "Only <b>£4.99</b>/month" in
                        // that case and "£4.99 per month" otherwise, and %.2f rounds to two places
                        // with the default locale's decimal separator.
                        if (Utils.isHollie(Session.context)) {
                            if (price > 0) priceString = String.format("Only <b>%s%.2f</b>/%s", currencySymbol, price, frequency)
                        } else {
                            if (price > 0) priceString = String.format("%s%.2f per %s", currencySymbol, price, frequency)
                        }
                        // Only a limit above one is appended, so invite_limit 5 turns "£4.99 per
                        // month" into "£4.99 per month 5  users", while 0 or 1 adds nothing.
                        if (memberLimit > 1) priceString += String.format(" %d  users", memberLimit)
                        var groupByCurrencyCode = groupedPlans[currencySymbol]
                        if (groupByCurrencyCode == null) {
                            groupByCurrencyCode = ArrayList()
                            groupedPlans[currencySymbol] = groupByCurrencyCode
                        }
                        // Separate PaymentPlan instances with identical values go to the group and
                        // to finalList. description holds the formatted line, while price and
                        // period keep the raw number and code.
                        groupByCurrencyCode.add(PaymentPlan(id, title, priceString, label, price, memberLimit, frequencyInt, currencyCodeFromAPI, currencySymbol, subscriptionType, promo, html, buttonString))
                        finalList.add(PaymentPlan(id, title, priceString, label, price, memberLimit, frequencyInt, currencyCodeFromAPI, currencySymbol, subscriptionType, promo, html, buttonString))
                    }
                }
            }
            // The order follows the input: plans as listed, then currencies in the key order of
            // each attributes object, then the period entries in array order.
            return finalList
        }

    /**
     * One entry of the additional_fields lists, with every value, including order_number, kept as
     * a string.
     */
    inner class AdditionalField {
        @SerializedName("name")
        var name: String? = null

        @SerializedName("type")
        var type: String? = null

        @SerializedName("order_number")
        var orderNumber: String? = null

        @SerializedName("values")
        var values: List<String>? = null

        @SerializedName("group_name")
        var groupName: String? = null
    }

    class ProfileList {
        @JvmField
        @SerializedName("hair_color")
        var hairColor: List<String>? = null

        @JvmField
        @SerializedName("eye_color")
        var eyeColor: List<String>? = null

        @JvmField
        @SerializedName("build")
        var build: List<String>? = null

        @JvmField
        @SerializedName("height")
        var height: List<String>? = null

        override fun toString(): String {
            return "ProfileList{" +
                    "hairColor=" + hairColor +
                    ", eyeColor=" + eyeColor +
                    ", build=" + build +
                    ", height=" + height +
                    '}'
        }
    }

    /**
     * currency holds the code from the API, such as GBP, while currencyCode holds the display
     * symbol, such as £, as passed by the paymentPlans getter.
     */
    class PaymentPlan(var id: Int, var title: String, var description: String, var label: String, var price: Double, var numberOfMembers: Int, var period: Int, var currency: String, var currencyCode: String, var subscriptionType: SubscriptionType, val promo: JsonElement?, val html: String?, val button: String?)

    class SettingsData {

        @SerializedName("arc_product_group")
        var arcProductGroup: Boolean? = null

        /**
         * These colour strings are initial values that stay in place when the reply omits the
         * matching key.
         */
        @SerializedName("primary")
        val primary: String = "#E24191"
        @SerializedName("primary_bg")
        val primary_bg: String = "#202854"
        @SerializedName("primary_font")
        val primary_font: String = "#FFFFFF"
        @SerializedName("primary_button")
        val primary_button: String = "#E24191"
        @SerializedName("primary_button_outline")
        val primary_button_outline: String = "#F146CF"
        @SerializedName("primary_button_font")
        val primary_button_font: String = "#FFFFFF"
        @SerializedName("secondary_bg")
        val secondary_bg: String = "#FFFFFF"
        @SerializedName("secondary_font")
        val secondary_font: String = "#000000"
        @SerializedName("tick_green")
        val tick_green: String = "#58E01E"
        @SerializedName("calendar_view_light")
        val calendar_view_light: Boolean = true

        /**
         * Kept as raw JsonObject items so the paymentPlans getter can read the nested per-currency
         * attributes by key before any typed model exists.
         */
        @SerializedName("paymentPlans")
        var paymentPlans: List<JsonObject>? = null

        @SerializedName("additional_fields")
        var additionalFields: Map<String, List<AdditionalField>>? = null

        @JvmField
        @SerializedName("userProfileLists")
        var profileList: ProfileList? = null

        @SerializedName("bt_new_autologin")
        var bt_new_autologin: Boolean = false

        @JvmField
        @SerializedName("default_app_login_method")
        var defaultAppLoginMethod: Int? = null

        @SerializedName("vibration_in_alert")
        var vibrationInAlert: Boolean? = null

        @SerializedName("vibration_in_tracking")
        var vibrationInTracking: Boolean? = null

        /**
         * Starts at 0 rather than null, but an explicit JSON null in the reply can still leave it
         * null.
         */
        @SerializedName("vibration_in_alert_default_enabled")
        var vibrationInAlertOnByDefault: Int? = 0

        @SerializedName("delete_type")
        var deleteAccount: Int = 0

        @SerializedName("delete_account_at")
        var delete_account_at: String? = null

        @SerializedName("custom_app_industry")
        var customAppIndustry: String? = null

        @SerializedName("hide_alert_videos")
        var hideAlertVideos: Boolean = false

        @JvmField
        @SerializedName("terms_url")
        var termsUrl: String? = null

        @JvmField
        @SerializedName("privacy_url")
        var privacyUrl: String? = null

        @SerializedName("support_website")
        var supportUrl: String? = null

        @JvmField
        @SerializedName("top_countries")
        var topCountries: List<String>? = null

        @JvmField
        @SerializedName("top_countries_codes")
        var topCountriesCodes: List<String>? = null


        @SerializedName("external_integration_parameters")
        var externalIntegrationParameters: String? = null

        @SerializedName("external_integration_gateway")
        var externalIntegrationGateway: String? = null

        @SerializedName("user_payment_stripe_parameters")
        var userPaymentStripe: UserPaymentStripe? = null

        @SerializedName("tracking_level_high")
        var trackingLevelHigh: Int = 0

        @SerializedName("tracking_level_medium")
        var trackingLevelMedium: Int = 0

        @SerializedName("tracking_level_low")
        var trackingLevelLow: Int = 0

        @SerializedName("non_movement_minutes")
        var nonMovementMinutes: Int? = null

        @SerializedName("mandown_sensitivity")
        var mandownSensitivity: Int? = null

        @SerializedName("shake_strength")
        var shakeStrength: Int? = null

        @SerializedName("non_movement_sensitivity")
        var nonMovementSensitivity: Int? = null

        @SerializedName("falling_sensitivity")
        var fallingSensitivity: Long? = null

        @SerializedName("falling_seconds")
        var fallingSeconds: Float? = null

        @JvmField
        @SerializedName("enable_user_payments")
        var enable_user_payments: Boolean = false

        @SerializedName("enable_evidences")
        var enable_evidences: Boolean = false

        @SerializedName("evidences_button_icon")
        var evidences_button_icon: String? = null

        @SerializedName("evidences_button_name")
        var evidences_button_name: String? = null

        @SerializedName("evidences_video_duration")
        var evidences_video_duration: Int? = null

        @SerializedName("app_dynamic_menu_buttons1_name")
        var app_dynamic_menu_buttons1_name: String? = null
        @SerializedName("app_dynamic_menu_buttons1_icon")
        var app_dynamic_menu_buttons1_icon: String? = null
        @SerializedName("app_dynamic_menu_buttons1_link")
        var app_dynamic_menu_buttons1_link: String? = null

        @SerializedName("app_dynamic_menu_buttons2_name")
        var app_dynamic_menu_buttons2_name: String? = null
        @SerializedName("app_dynamic_menu_buttons2_icon")
        var app_dynamic_menu_buttons2_icon: String? = null
        @SerializedName("app_dynamic_menu_buttons2_link")
        var app_dynamic_menu_buttons2_link: String? = null

        @SerializedName("app_dynamic_menu_buttons3_name")
        var app_dynamic_menu_buttons3_name: String? = null
        @SerializedName("app_dynamic_menu_buttons3_icon")
        var app_dynamic_menu_buttons3_icon: String? = null
        @SerializedName("app_dynamic_menu_buttons3_link")
        var app_dynamic_menu_buttons3_link: String? = null

        @SerializedName("enable_document_wallet")
        var enableDocumentWallet: Boolean = false

        @SerializedName("allow_invite_users")
        var allowInviteUsers: Int = 0

        @SerializedName("allow_invite_users_deletion")
        var allowInviteUsersDeletion: Int = 0

        @JvmField
        @SerializedName("hide_registration_page")
        var hideRegistrationPage: Int? = null

        @SerializedName("disable_emergency_contacts_on_registration")
        var disableECInTheRegistration: Boolean? = null

        @JvmField
        @SerializedName("disable_login_credentials_change")
        var disableCredentialsChange: Boolean = false

        /**
         * A null or missing value reads as false, because the getter replaces null while Gson
         * writes the backing field directly.
         */
        @SerializedName("enable_access_codes")
        var enableAccessCodes: Boolean? = null
            get() = field ?: false

        /**
         * Same null-to-false reading as enableAccessCodes, so callers never see null through the
         * getter.
         */
        @SerializedName("skip_code_to_registration")
        var skipCodeForRegistration: Boolean? = null
            get() = field ?: false

        @SerializedName("enable_checkins")
        var enableCheckins: Boolean = false

        @SerializedName("mobile_app_features")
        var mobileAppFeatures: String? = null

        @SerializedName("enable_mobile_biometrics")
        var biometricsEnabled = false

        @SerializedName("language")
        var language: Long? = null

        @SerializedName("alarm_second_shake")
        var alarmSecondShake: Boolean? = null

        @SerializedName("enable_inreach")
        var enableInreach = false

        @SerializedName("min_supported_version_android")
        var minSupportedVersion = ""

        @SerializedName("genders")
        var genders: Map<Int, String>? = null

        @JvmField
        @SerializedName("welcome_screen_slides")
        var welcomeScreenSlides: String? = null

        @SerializedName("nav_bg_color")
        var navBgColor: String? = null

        @SerializedName("logo")
        var custom_app_logo: String? = null

        var requireLoginFootprint: Boolean = true

        @SerializedName("custom_app_organisation_size")
        var customAppOrganisationSize: String? = null

        @JvmField
        @SerializedName("registration_restricted_domains")
        var registrationRestrictedDomains: List<String>? = null

        @SerializedName("nav_font_color")
        var customAppFontColor: String? = null

        /**
         * key has a private setter, so outside this class it is set only through Gson's field
         * access.
         */
        class UserPaymentStripe {
            @SerializedName("key")
            var key: String? = null
                private set
        }

        /**
         * Each constant carries its integer code in value, numbered in declaration order from 0 to
         * 2.
         */
        enum class DeleteAccountType(val value: Int) {
            Disable(0),
            Enable(1),
            OnRequest(2);

        }
    }

    companion object {
        @JvmStatic
        fun periodFromIntForUI(periodInInt: Int): String {
            // Uses the same codes as periodFromInt but in adjective form, so 3 gives "yearly"
            // where periodFromInt gives "year", and unknown codes give an empty string.
            return when (periodInInt) {
                1 -> "monthly"
                2 -> "quarterly"
                3 -> "yearly"
                4 -> "each 1 day"
                5 -> "each 7 days"
                6 -> "each 14 days"
                else -> ""
            }
        }

        @JvmStatic
        fun periodFromInt(periodInInt: Int): String {
            // Supplies the word that follows "per" or "/" in the price line, so code 5 yields
            // "$3.00 per 7 days". Codes outside 1 to 6 return an empty string.
            return when (periodInInt) {
                1 -> "month"
                2 -> "quarter"
                3 -> "year"
                4 -> "1 day"
                5 -> "7 days"
                6 -> "14 days"
                else -> ""
            }
        }

        @JvmStatic
        fun currencyCodeFromName(currencyCodeFromAPI: String): String {
            // Only four codes are swapped for symbols, and any other code is returned unchanged,
            // so CAD at 9.99 monthly reads "CAD9.99 per month".
            var currency = currencyCodeFromAPI
            when (currencyCodeFromAPI) {
                "GBP" -> currency = "£"
                "EUR" -> currency = "€"
                "USD" -> currency = "$"
                "ZAR" -> currency = "R"
            }
            return currency
        }
    }
}
