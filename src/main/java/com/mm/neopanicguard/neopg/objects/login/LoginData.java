/*
 * Gson fills the private fields from the login reply's data object, and the getters hand them out
 * unchanged; only mobile number, country code and avatar have setters, for changes made after
 * login. getSubscriptionActiveUntil alone converts its text, parsing it into a Date with a new UTC
 * formatter on every call, while subscriptionDelayedUntil and the other dates stay strings.
 */
package com.mm.neopanicguard.neopg.objects.login;

import com.google.gson.annotations.SerializedName;
import com.mm.neopanicguard.neopg.objects.DangerZoneObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The logged-in user, from the "data" of the login reply. Dates are "yyyy-MM-dd HH:mm:ss" UTC,
 * dob is "yyyy-MM-dd".
 */
public class LoginData {
    @SerializedName("id")
    private int id;

    @SerializedName("email")
    private String email;

    @SerializedName("firstname")
    private String firstname;

    @SerializedName("lastname")
    private String lastname;

    @SerializedName("mobile_number")
    private String mobileNumber;

    @SerializedName("mobile_country_code")
    private String countryCode;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("dob")
    private String dob;

    @SerializedName("avatar")
    private String avatar;

    /**
     * The device id of the phone the number was confirmed on.
     */
    @SerializedName("imei")
    private String imei;

    /**
     * Primitive, so a missing key reads as false.
     */
    @SerializedName("is_first_login")
    private boolean firstLogin;

    @SerializedName("subscription_active_until")
    private String subscriptionActiveUntil;

    @SerializedName("subscription_delayed_until")
    private String subscriptionDelayedUntil;

    /**
     * Primitive, so a missing key reads as 0.
     */
    @SerializedName("invite_limit")
    private int inviteLimit;

    /**
     * Primitive, so a missing key reads as 0.
     */
    @SerializedName("skip_payment")
    public int skipPayment;

    /**
     * Non-zero when the user must set a new password (or PIN).
     */
    @SerializedName("password_update")
    public Integer passwordUpdate;

    @SerializedName("pin")
    public String pin;

    @SerializedName("footprints_zones")
    public List<DangerZoneObject> footprintsZones;

    public int getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    /**
     * Writes the same field that getMobileNumber reads.
     */
    public void setMobile(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDOB() {
        return dob;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getImei() {
        return imei;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    /**
     * Returned as the raw text, unlike getSubscriptionActiveUntil.
     */
    public String getSubscriptionDelayedUntil() {
        return subscriptionDelayedUntil;
    }

    /**
     * Null when the server sent no date or one that does not parse.
     */
    public Date getSubscriptionActiveUntil() {
        // Empty text is treated the same as a missing date.
        if (subscriptionActiveUntil == null || subscriptionActiveUntil.isEmpty()) {
            return null;
        }
        // Locale.US keeps the pattern's digits and fields read the same whatever the device's
        // locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The text is taken as UTC, so a stored 23:00:00 shows as 01:00 on the next day on a
        // device at UTC+2.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // The formatter is lenient by default, so a month of 13 rolls into the next year, and
            // text left after the seconds is ignored rather than failing.
            return format.parse(subscriptionActiveUntil);
        } catch (ParseException e) {
            return null;
        }
    }

    public int getInviteLimit() {
        return inviteLimit;
    }
}
