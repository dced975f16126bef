/*
 * Runs the app's sign-up, login and payment steps against its server, keeping each step's results
 * in fields that later steps read. Nearly every request is made synchronously through
 * ServerApiAction or Retrofit execute() calls, so the public methods block the calling thread and
 * report their outcome through the Callback interface. A sign-up typically goes through the
 * activation-code check (sets arcId and couponNumber), the settings load, registration (sets
 * registrationUserData), the profile update, optional family members and then payment. Payment
 * uses a Stripe card token, and a PaymentLauncher confirms payments the server sends back for
 * confirmation. Login posts credentials and device data, stores the token, reloads settings, and
 * then checkLogin fills the Session and finishes the post-login setup.
 */
package com.mm.neopanicguard.neopg.newregistration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.hbb20.CountryCodePicker;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.RemoteConfig_;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.newregistration.freemium.SubscriptionNotStartedActivity;
import com.mm.neopanicguard.neopg.newregistration.freemium.SubscriptionRepository;
import com.mm.neopanicguard.neopg.objects.CheckCouponCodeJsonResponse;
import com.mm.neopanicguard.neopg.objects.CheckEmailJsonResponse;
import com.mm.neopanicguard.neopg.objects.CheckPhoneJsonResponse;
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse;
import com.mm.neopanicguard.neopg.objects.OrdersHistoryJsonResponse;
import com.mm.neopanicguard.neopg.objects.PaymentResponse;
import com.mm.neopanicguard.neopg.objects.login.LoginResponse;
import com.mm.neopanicguard.neopg.objects.login.SettingsResponse;
import com.mm.neopanicguard.neopg.objects.registration.RegistrationSettings;
import com.mm.neopanicguard.neopg.objects.registration.RegistrationSettingsResponse;
import com.mm.neopanicguard.neopg.objects.registration.RegistrationUserData;
import com.mm.neopanicguard.neopg.objects.registration.RegistrationUserResponse;
import com.mm.neopanicguard.neopg.registration.UserData;
import com.mm.neopanicguard.neopg.registrationv2.ghostmode.GhostModePresenter;
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.bio.AboutUser;
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.bio.VehicleData;
import com.mm.neopanicguard.neopg.registrationv2.tutorial.TutorialManager;
import com.mm.neopanicguard.neopg.service.LocationService_;
import com.mm.neopanicguard.neopg.util.L;
import com.mm.neopanicguard.neopg.util.OAuthRequestBuilder;
import com.mm.neopanicguard.neopg.util.RootUrlUtils;
import com.mm.neopanicguard.neopg.util.SA;
import com.mm.neopanicguard.neopg.util.TestAlertCommence;
import com.mm.neopanicguard.neopg.util.UUIDUtils;
import com.mm.neopanicguard.neopg.util.Utils;
import com.mm.neopanicguard.neopg.video.CameraManager;
import com.dalbedor.reportingtool.Common;
import com.segment.analytics.Traits;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.Stripe;
import com.stripe.android.model.CardParams;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.Token;
import com.stripe.android.payments.paymentlauncher.PaymentLauncher;
import com.stripe.android.payments.paymentlauncher.PaymentResult;

import io.flic.poiclib.FlicManager;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.springframework.util.LinkedMultiValueMap;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Instance fields carry results from one step to the next, so a single instance has to be reused
 * for a whole registration or login flow.
 */
public class RegistrationManager {

    private static final String TAG = "RegistrationManager";
    /**
     * When true, performRegistration succeeds without any request, and the coupon and activation
     * checks accept only the literal code 123456 without contacting the server.
     */
    private static boolean SKIP_REGISTRATION = false;
    public String arcCompanyName;
    /**
     * Placeholder until performPaymentInner succeeds and replaces it with a value built from the
     * server's payment id.
     */
    public String orderNumber = "12345";
    /**
     * Stays -1 until performActivationCodeValidation stores the id the server returns;
     * getAppSettings sends it when no access token exists yet.
     */
    public Integer arcId = -1;
    /**
     * When non-null, performPaymentInner sends it as startDateTime; otherwise that field is left
     * out of the payment request.
     */
    public String activationDate = null;
    public List<OrdersHistoryJsonResponse.Order> orders;
    /**
     * Discount coupon accepted by performCouponCodeValidation; performPaymentInner sends it as
     * coupon_code.
     */
    public String discountNumber;
    /**
     * Activation code accepted by performActivationCodeValidation; performRegistration copies it
     * into the user data it submits.
     */
    public String couponNumber;
    /**
     * After a successful coupon check exactly one of these two fields is non-null: percents for
     * discount type 1, currency for any other type.
     */
    public Integer discountAmountPercents;
    public Double discountAmountCurrency;
    public RegistrationSettingsResponse.PaymentPlan selectedPaymentPlan;
    /**
     * Sized by setSelectedPaymentPlan to one slot fewer than the plan's member count;
     * performAddFamilyMembers reads it.
     */
    public FamilyMember[] familyMembers;
    public FamilyMember selectedFamilyMember = null;
    CameraManager cameraManager;
    /**
     * Records which login method was used last: false after email login, true after phone login.
     */
    private boolean loggedInWithPhone = false;
    private UserData userData = new UserData();
    /**
     * Latest registration settings response. It stays null until getAppSettings gets a body and
     * again after resetSettingsData, while getPaymentPlans, performPayment and doActionLogin
     * dereference it.
     */
    RegistrationSettingsResponse settingsData = null;
    /**
     * Created by performRegistration; its id and profile hash are needed by the profile update,
     * the family-member upload and the payment request.
     */
    public RegistrationUserData registrationUserData = null;
    public AboutUser aboutYou = new AboutUser("");
    public VehicleData vehicleData = new VehicleData();
    public String medicalInfo = "";
    public ServerApiAction apiAction;
    /**
     * The three deferred fields are saved when the server asks for a payment-intent confirmation,
     * and the PaymentLauncher callback reads them to re-send the payment afterwards.
     */
    private Callback deferredCallback;
    private String deferredTokenKey;
    private String deferredSubscriptionId;
    /**
     * Created by createPaymentLauncher; confirmPayment uses it, so one of the create methods must
     * run before any payment that may need confirmation.
     */
    private PaymentLauncher paymentLauncher;
    /**
     * Uppercase country name codes, with the server's top countries first, rebuilt by
     * processCountryCodes.
     */
    private List<String> countryCodes = new ArrayList<>();

    public boolean isLoggedInWithPhone() {
        return loggedInWithPhone;
    }

    /**
     * Replaces familyMembers with fresh empty entries for every member except the account holder,
     * e.g. a plan for 4 members gives 3 slots. A plan with 0 or fewer members leaves the previous
     * array untouched.
     */
    public void setSelectedPaymentPlan(RegistrationSettingsResponse.PaymentPlan selectedPaymentPlan) {
        if (selectedPaymentPlan.getNumberOfMembers() > 0) {
            familyMembers = new FamilyMember[selectedPaymentPlan.getNumberOfMembers() - 1];
            for (int i = 0; i < familyMembers.length; i++) {
                familyMembers[i] = new FamilyMember();
            }
        }

        this.selectedPaymentPlan = selectedPaymentPlan;
    }

    RegistrationSettingsResponse.PaymentPlan getSelectedPaymentPlan() {
        return selectedPaymentPlan;
    }

    /**
     * Registers the launcher on a fragment, reading the publishable key from Session.context. The
     * result callback either re-sends the deferred payment or reports the cancellation or failure
     * to the deferred callback.
     */
    public void createPaymentLauncher(Fragment fragment, String stripeAccountId) {
        paymentLauncher = PaymentLauncher.Companion.create(
                fragment,
                PaymentConfiguration.getInstance(Session.context).getPublishableKey(),
                stripeAccountId,
                new PaymentLauncher.PaymentResultCallback() {
                    @Override
                    public void onPaymentResult(@NonNull PaymentResult paymentResult) {
                        if (paymentResult instanceof PaymentResult.Completed) {
                            // After a completed confirmation, the same card token is posted again
                            // together with the subscription id the server returned, so the server
                            // can finish the order.
                            performPaymentInner(deferredTokenKey, deferredSubscriptionId, deferredCallback);
                        } else if (paymentResult instanceof PaymentResult.Canceled) {
                            deferredCallback.onError("Payment cancelled");
                        } else if (paymentResult instanceof PaymentResult.Failed) {
                            deferredCallback.onError("Payment failed");
                        }
                    }
                }
        );
    }

    /**
     * Same as the fragment variant, but bound to an activity, which also supplies the context for
     * the publishable key.
     */
    public void createPaymentLauncher(AppCompatActivity activity, String stripeAccountId) {
        paymentLauncher = PaymentLauncher.Companion.create(
                activity,
                PaymentConfiguration.getInstance(activity).getPublishableKey(),
                stripeAccountId,
                new PaymentLauncher.PaymentResultCallback() {
                    @Override
                    public void onPaymentResult(@NonNull PaymentResult paymentResult) {
                        if (paymentResult instanceof PaymentResult.Completed) {
                            performPaymentInner(deferredTokenKey, deferredSubscriptionId, deferredCallback);
                        } else if (paymentResult instanceof PaymentResult.Canceled) {
                            deferredCallback.onError("Payment cancelled");
                        } else if (paymentResult instanceof PaymentResult.Failed) {
                            deferredCallback.onError("Payment failed");
                        }
                    }
                }
        );
    }

    /**
     * Treats the first entry of the last orders history as the current order; returns null when no
     * history has been loaded or it was empty.
     */
    public OrdersHistoryJsonResponse.Order getCurrentOrder() {
        if (orders != null && !orders.isEmpty()) {
            return orders.get(0);
        } else {
            return null;
        }
    }

    public UserData getUserData() {
        return userData;
    }

    public RegistrationUserData getRegistrationUserData() {
        return registrationUserData;
    }

    public RegistrationSettingsResponse getSettingsData() {
        return settingsData;
    }

    /**
     * Clearing the field makes later callers that read settingsData see null until getAppSettings
     * runs again.
     */
    public void resetSettingsData() {
        settingsData = null;
    }

    /**
     * Joins the ordered codes with a comma after each one, so ["GB","US"] gives "GB,US,"; an empty
     * list gives an empty string.
     */
    public String getCountryCodes() {
        if (!countryCodes.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String countryCode : countryCodes) {
                builder.append(countryCode);
                builder.append(",");
            }

            return builder.toString();
        }

        return "";
    }

    /**
     * Loads registration settings synchronously, publishes the derived RegistrationSettings to the
     * Session, rebuilds the country list and then calls back. Any exception is only printed, so
     * the outcome depends solely on what the field holds afterwards.
     */
    public void getAppSettings(Callback callback) {
        RootUrlUtils rootUrlUtils = new RootUrlUtils(Session.context);
        apiAction.setRootUrl(rootUrlUtils.getRootUrl());

        try {
            // An access token means a logged-in user, so the authorized endpoint is used.
            // Otherwise the unauthorized one is called with arcId, which is -1 until an activation
            // code has been accepted.
            settingsData = Session.ACCESS_TOKEN != null ? Common.INSTANCE.getRetrofitPGService().getAuthorizedAppSettings().execute().body() : Common.INSTANCE.getRetrofitPGService().getUnauthorizedAppSettings(arcId).execute().body();
            // This local variable shadows the field only inside the try block; the success check
            // below reads the field.
            RegistrationSettingsResponse.SettingsData settingsData = this.settingsData.getData();
            RegistrationSettings settings = new RegistrationSettings(settingsData.termsUrl, settingsData.privacyUrl, settingsData.topCountries, settingsData.topCountriesCodes, settingsData.profileList.hairColor, settingsData.profileList.eyeColor, settingsData.profileList.build, settingsData.profileList.height, settingsData.registrationRestrictedDomains);
            Session.getInstance().setRegistrationSettings(settings);
            Log.d("getAppSettings", "getAppSettings: response == null " + (this.settingsData == null));

            // Runs after the new RegistrationSettings is stored, so processCountryCodes puts the
            // freshly loaded top countries first.
            getCountryCodeList();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null body is logged as a 404; a body without success is logged with its flattened
        // error. Both report the same localized message to the caller.
        if (settingsData != null && settingsData.isSuccess()) {
            callback.onSuccess();
        } else {
            if (settingsData == null) {
                FirebaseCrashlytics.getInstance().log("Failed to load settings: 404");
            } else {
                FirebaseCrashlytics.getInstance().log("Failed to load settings: " + settingsData.flatError());
            }
            callback.onError(Session.context.getString(R.string.failed_to_get_settings_data));
        }
    }

    /**
     * Moves the server's top countries to the front. Example: top codes ["gb"] and parsed list
     * [AU, GB, US] give [GB, AU, US]. Without registration settings the parsed order is kept
     * unchanged.
     */
    void processCountryCodes(List<String> sortedCountryCodes) {
        RegistrationSettings registrationSettings = Session.getInstance().getRegistrationSettings();
        List<String> topCountries = new ArrayList<>();
        if (registrationSettings != null) {
            for (String topCountryCode : registrationSettings.topCountriesCodes) {
                topCountries.add(topCountryCode.toUpperCase());
            }

            // Removes every occurrence of each top code from the caller's list in place, so each
            // top country appears only once, at the front. A top code missing from the parsed list
            // is still added.
            sortedCountryCodes.removeAll(topCountries);
        }

        countryCodes.clear();
        countryCodes.addAll(topCountries);
        countryCodes.addAll(sortedCountryCodes);
    }

    /**
     * Reads the bundled raw XML country list and collects the name_code attribute of each country
     * start tag, in document order.
     */
    void getCountryCodeList() {
        List<String> countryCodes = new ArrayList<String>();

        try (InputStream inputStream = Session.context.getResources().openRawResource(R.raw.english)) {
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();

            XmlPullParser parser = xmlFactoryObject.newPullParser();
            parser.setInput(inputStream, "UTF-8");

            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("country")) {
                            // Uppercased so the codes match the uppercased top-country codes when
                            // processCountryCodes removes them.
                            String code = parser.getAttributeValue(null, "name_code").toUpperCase();
                            countryCodes.add(code);
                        }
                        break;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even after a parse failure, using whatever codes were collected before the
        // exception.
        processCountryCodes(countryCodes);
    }

    /**
     * Submits the user data and, on success, keeps the server's id, skip-payment flag and profile
     * hash in registrationUserData for the later steps.
     */
    public void performRegistration(final Callback callback, final UserData userData) {
        if (SKIP_REGISTRATION) {
            callback.onSuccess();

            return;
        }

        // Must run after a successful performActivationCodeValidation for the activation code to
        // go to the server; otherwise couponNumber is still null.
        userData.couponCode = couponNumber;

        // Replaced before the request is made, so a failed attempt still discards any earlier
        // registration data.
        registrationUserData = new RegistrationUserData(userData);

        RegistrationUserResponse response = null;

        try {
            response = apiAction.registerUser(registrationUserData.multiValueMap());
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e.getLocalizedMessage());
            return;
        }

        if (response != null) {
            if (response.isSuccess()) {
                // The hash stored here is what performUserProfileUpdate must send next.
                registrationUserData.setSkipPayment(response.skipPayment);
                registrationUserData.setId(response.id);
                registrationUserData.setUpdateUserProfileHash(response.updateUserProfileHash);

                Traits traits = new Traits()
                        .putEmail(userData.email != null ? userData.email : "")
                        .putFirstName(userData.firstName)
                        .putLastName(userData.lastName)
                        .putPhone(userData.phone);
                SA.INSTANCE.identify(traits);

                callback.onSuccess();
            } else {
                // Only the first server error message is passed on.
                callback.onError(response.error[0]);
            }
        } else {
            Log.d("", "sendUserRegistrationData: response is null!");
            callback.onError("Null response");
        }
    }

    /**
     * Sends the about-you, vehicle and medical details for the user created by
     * performRegistration, so it fails at once when no registration id exists.
     */
    public void performUserProfileUpdate(final Callback callback) {
        if (registrationUserData == null || registrationUserData.getId() == 0) {
            callback.onError("Failed to get user profile data");

            return;
        }

        RootUrlUtils rootUrlUtils = new RootUrlUtils(Session.context);
        apiAction.setRootUrl(rootUrlUtils.getRootUrl());

        LinkedMultiValueMap bodyMap = new LinkedMultiValueMap<>();
        // toSingleValueMap keeps one value per key, and setAll overwrites existing keys, so a
        // vehicle key with the same name as an about-you key replaces it.
        bodyMap.setAll(aboutYou.multiValueMap(registrationUserData.getUpdateUserProfileHash()).toSingleValueMap());
        bodyMap.setAll(vehicleData.multiValueMap(registrationUserData.getUpdateUserProfileHash()).toSingleValueMap());

        // Medical info is sent only when non-empty.
        if (!medicalInfo.isEmpty()) {
            bodyMap.add("data[medical_info]", medicalInfo);
        }
        try {

            RegistrationUserResponse response = apiAction.updateUserProfile(String.valueOf(registrationUserData.getId()), bodyMap);

            if (response != null) {
                if (response.isSuccess()) {
                    // Each response carries a new hash that replaces the stored one, so
                    // consecutive updates must run in order and each must use the hash from the
                    // one before.
                    registrationUserData.setUpdateUserProfileHash(response.updateUserProfileHash);

                    Traits traits = new Traits();
                    // A null gender throws here; the catch below turns that into an error callback
                    // even though the server already accepted the update.
                    traits.putGender(aboutYou.gender.toLowerCase());
                    SA.INSTANCE.identify(traits);

                    callback.onSuccess();
                } else {
                    callback.onError(response.flatError());
                }
            } else {
                callback.onError("Failed to update user profile");
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e.getLocalizedMessage());
        }
    }

    /**
     * Succeeds only when the server answers successfully and reports the email as not taken; a
     * taken email is reported as an error.
     */
    public void performEmailValidation(final String email, final Callback callback) {
        RootUrlUtils rootUrlUtils = new RootUrlUtils(Session.context);
        apiAction.setRootUrl(rootUrlUtils.getRootUrl());

        CheckEmailJsonResponse response = null;

        try {
            response = apiAction.checkEmail(new LinkedMultiValueMap() {
                {
                    add("email", email);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e.getLocalizedMessage());
            return;
        }

        if (response != null) {
            if (response.isSuccess()) {
                if (!response.taken) {
                    callback.onSuccess();
                } else {
                    callback.onError("Email is already taken");
                }
            } else {
                callback.onError(response.error[0]);
            }
        } else {
            Log.d("", "sendUserRegistrationData: response is null!");
            callback.onError("Null response");
        }
    }

    /**
     * Set by performPhoneNumberValidation from the server's response; performSmsCodeValidation
     * sends it back with the code.
     */
    private Integer smsVerificationId;

    /**
     * Checks the SMS code against the verification started by performPhoneNumberValidation, which
     * must have succeeded first.
     */
    public void performSmsCodeValidation(final String smsCode, final Callback callback) {
        RootUrlUtils rootUrlUtils = new RootUrlUtils(Session.context);
        apiAction.setRootUrl(rootUrlUtils.getRootUrl());

        DefaultJsonResponse response = null;

        try {
            response = apiAction.performSmsCodeValidation(new LinkedMultiValueMap() {
                {
                    add("verification_code", smsCode);
                    // If no verification was started this is null; the NullPointerException
                    // happens inside the try and is reported through onError.
                    add("verification_id", smsVerificationId.toString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e.getLocalizedMessage());
            return;
        }

        if (response != null) {
            if (response.isSuccess()) {
                callback.onSuccess();
            } else {
                callback.onError(response.flatError());
            }
        } else {
            Log.d("", "performSmsCodeValidation: response is null!");
            callback.onError("Null response");
        }
    }

    /**
     * Asks the server to send a verification SMS; appSmsHash is forwarded as given.
     */
    public void performPhoneNumberValidation(final String phoneNumber, final String appSmsHash, final Callback callback) {
        RootUrlUtils rootUrlUtils = new RootUrlUtils(Session.context);
        apiAction.setRootUrl(rootUrlUtils.getRootUrl());

        CheckPhoneJsonResponse response = null;

        try {
            response = apiAction.performSendVerificationSms(new LinkedMultiValueMap() {
                {
                    add("mobile_number", phoneNumber);
                    add("appSmsHash", appSmsHash);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e.getLocalizedMessage());
            return;
        }

        if (response != null) {
            if (response.isSuccess()) {
                // Overwritten on each successful request, so only the most recently sent code can
                // be verified.
                smsVerificationId = response.verificationId;
                callback.onSuccess();
            } else {
                callback.onError(response.flatError());
            }
        } else {
            Log.d("", "performSendVerificationSms: response is null!");
            callback.onError("Null response");
        }
    }

    /**
     * type is sent as its decimal text, and the identifier is sent as typed by the user.
     */
    public void performForgotRequest(final String emailOrPhone, final int type, final Callback callback) {
        RootUrlUtils rootUrlUtils = new RootUrlUtils(Session.context);
        apiAction.setRootUrl(rootUrlUtils.getRootUrl());

        DefaultJsonResponse response = null;

        try {
            response = apiAction.credentialsForgotten(new LinkedMultiValueMap() {
                {
                    add("type", type + "");
                    add("identifier", emailOrPhone);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e.getLocalizedMessage());
            return;
        }

        if (response != null) {
            if (response.isSuccess()) {
                callback.onSuccess();
            } else {
                callback.onError(response.flatError());
            }
        } else {
            Log.d("", "performForgotRequest: response is null!");
            callback.onError("Null response");
        }
    }

    /**
     * Validates a discount coupon. It reloads settings first and then asks the activation-code
     * endpoint; a valid code must also carry a discount type.
     */
    public void performCouponCodeValidation(final String code, final Callback callback) {
        if (SKIP_REGISTRATION) {
            if (code.equals("123456")) {
                callback.onSuccess();
            } else {
                callback.onError("Invalid code");
            }

            return;
        }

        RootUrlUtils rootUrlUtils = new RootUrlUtils(Session.context);
        apiAction.setRootUrl(rootUrlUtils.getRootUrl());

        final CheckCouponCodeJsonResponse[] response = {null};

        // The code is checked only if the settings reload succeeds; a settings failure is passed
        // straight to the caller.
        getAppSettings(new Callback() {
            @Override
            public void onSuccess() {
                try {
                    response[0] = apiAction.checkActivationCode(new LinkedMultiValueMap() {
                        {
                            add("code", code);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(e.getLocalizedMessage());
                    return;
                }

                if (response[0] != null) {
                    if (response[0].isSuccess()) {
                        // A valid flag without couponCode data or without discount_type is treated
                        // as an invalid code, and the stored discount is left unchanged.
                        if (response[0].valid && response[0].couponCode != null && response[0].couponCode.get("discount_type") != null) {
                            discountNumber = code;
                            discountAmountPercents = null;
                            discountAmountCurrency = null;

                            // Type 1 is a percentage discount; any other type is an amount in
                            // minor currency units.
                            if (response[0].couponCode.get("discount_type").intValue() == 1) {
                                discountAmountPercents = response[0].couponCode.get("discount_amount").intValue();
                            } else {
                                // Divided by 100 to get major units, e.g. a discount_amount of
                                // 1250 becomes 12.5.
                                discountAmountCurrency = response[0].couponCode.get("discount_amount").intValue() / 100.0;
                            }

                            callback.onSuccess();
                        } else {
                            callback.onError("Code is invalid");
                        }
                    } else {
                        callback.onError(response[0].error[0]);
                    }
                } else {
                    Log.d("", "performActivationCodeValidation: response is null!");
                    callback.onError("Null response");
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }


    /**
     * Validates the activation code after reloading settings. On success it stores the
     * organisation name, arcId and the code itself for registration.
     */
    public void performActivationCodeValidation(final String code, final Callback callback) {
        if (SKIP_REGISTRATION) {
            if (code.equals("123456")) {
                callback.onSuccess();
            } else {
                callback.onError("Invalid code");
            }

            return;
        }

        RootUrlUtils rootUrlUtils = new RootUrlUtils(Session.context);
        apiAction.setRootUrl(rootUrlUtils.getRootUrl());

        final CheckCouponCodeJsonResponse[] response = {null};

        getAppSettings(new Callback() {
            @Override
            public void onSuccess() {
                try {
                    response[0] = apiAction.checkActivationCode(new LinkedMultiValueMap() {
                        {
                            add("code", code);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(e.getLocalizedMessage());
                    return;
                }

                if (response[0] != null) {
                    if (response[0].isSuccess()) {
                        if (response[0].valid) {
                            arcCompanyName = response[0].arcCompanyName;
                            // Later unauthorized getAppSettings calls send this id, so settings
                            // loaded afterwards match the activation code's organisation.
                            arcId = response[0].arcId;
                            couponNumber = code;
                            callback.onSuccess();
                        } else {
                            callback.onError(Session.context.getString(R.string.reg_invalid_code));
                        }
                    } else {
                        callback.onError(response[0].error[0]);
                    }
                } else {
                    Log.d("", "performActivationCodeValidation: response is null!");
                    callback.onError("Null response");
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Uploads the filled-in family members for the registered user. It needs registrationUserData
     * and familyMembers; a null in either throws inside the try and comes back as an error.
     */
    public void performAddFamilyMembers(final Callback callback) {
        DefaultJsonResponse response = null;

        try {
            response = apiAction.performAddMembers(String.valueOf(registrationUserData.getId()), new LinkedMultiValueMap() {
                {
                    // Entries with an empty first name are skipped, and the index grows only for
                    // included members. For example, members [A, empty, B] are sent as users[0]
                    // and users[1].
                    int i = 0;
                    for (FamilyMember familyMember : familyMembers) {
                        if (familyMember.firstName.length() > 0) {
                            add("users[" + i + "][firstname]", familyMember.firstName);
                            add("users[" + i + "][lastname]", familyMember.lastName);
                            add("users[" + i + "][email]", familyMember.email);
                            add("users[" + i + "][mobile_country_id]", familyMember.countryCode);
                            // The post-increment on this last field moves the index on only after
                            // all five fields of one member share the same number.
                            add("users[" + i++ + "][mobile_number]", familyMember.phoneNumber);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e.getLocalizedMessage());
            return;
        }

        if (response != null) {
            if (response.isSuccess()) {
                callback.onSuccess();
            } else {
                callback.onError(response.error[0]);
            }
        } else {
            Log.d("", "sendUserRegistrationData: response is null!");
            callback.onError("Null response");
        }
    }

    /**
     * Fetches the order history and keeps its orders for getCurrentOrder.
     */
    public void getOrdersHistory(Callback callback) {
        OrdersHistoryJsonResponse response = null;

        try {
            response = apiAction.getOrdersHistory();

            // Assigned before the null check, so a null response throws here and is reported as an
            // error from the catch block.
            orders = response.orders;
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e.getLocalizedMessage());
            return;
        }

        if (response != null) {
            if (response.isSuccess()) {
                callback.onSuccess();
            } else {
                callback.onError(response.error[0]);
            }
        } else {
            Log.d("", "sendUserRegistrationData: response is null!");
            callback.onError("Null response");
        }
    }

    /**
     * Turns the card into a Stripe token asynchronously and then posts the payment with it. The
     * token callback, not this method, delivers the result.
     */
    public void performPayment(CardParams card, final Callback callback) {
        String stripApiKey = null;

        try {
            // The key from the logged-in session's settings is used when it exists; a
            // NullPointerException along that chain falls through to the registration settings'
            // key.
            stripApiKey = Session.getInstance().getSettingsData().userPaymentStripe.key;
        } catch (NullPointerException e) {
            // do nothing
        }

        if (stripApiKey == null) {
            stripApiKey = getSettingsData().getData().getUserPaymentStripe().getKey();
        }

        // The third argument is the Stripe account id, left null, and the fourth enables logging.
        new Stripe(
                Session.context,
                stripApiKey,
                null,
                true
        ).createCardToken(card, new ApiResultCallback<Token>() {
            @Override
            public void onSuccess(@NonNull Token token) {
                performPaymentInner(token.getId(), null, callback);
            }

            @Override
            public void onError(@NonNull Exception e) {
                callback.onError(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Posts the selected plan with the card token. The server either accepts it, rejects it, or
     * returns a payment-intent client secret that needs confirmation, after which the launcher
     * callback calls this method again with the returned subscription id.
     */
    public void performPaymentInner(String token, String subscriptionId, final Callback callback) {
        PaymentResponse response = null;

        try {
            // A registered user's id is preferred; during a logged-in purchase the id comes from
            // the stored login response.
            response = apiAction.performPayment(String.valueOf(registrationUserData != null ? registrationUserData.getId() : Session.getInstance().getLoginResponse().getLoginData().getId()), new LinkedMultiValueMap() {
                {
                    add("subscription_period", String.valueOf(selectedPaymentPlan.getPeriod()));
                    add("payment_plan_id", String.valueOf(selectedPaymentPlan.getId()));
                    add("card_token_id", token);
                    // The plan's member count plus one is sent, e.g. a plan reporting 4 members
                    // sends "5".
                    add("subscription_count_users", String.valueOf(selectedPaymentPlan.getNumberOfMembers() + 1));
                    add("subscription_currency_code", (selectedPaymentPlan.getCurrency()));
                    add("oneTimePayment", String.valueOf(selectedPaymentPlan.getSubscriptionType().getValue()));
                    if (activationDate != null) {
                        add("startDateTime", activationDate);
                    }
                    if (discountNumber != null) {
                        add("coupon_code", discountNumber);
                    }
                    if (subscriptionId != null) {
                        add("subscription_id", subscriptionId);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(e.getLocalizedMessage());
            return;
        }

        if (response != null) {
            if (response.isSuccess()) {
                try {
                    // Purchase logging failures, such as an unknown currency code, are swallowed
                    // so they never change the payment result.
                    AppEventsLogger logger = AppEventsLogger.newLogger(Session.context);
                    logger.logPurchase(BigDecimal.valueOf(selectedPaymentPlan.getPrice()), Currency.getInstance(selectedPaymentPlan.getCurrency()));
                } catch (Exception e) {
                    // do nothing
                }
                // The payment id is wrapped as "000" + id + "0", e.g. id 57 gives "000570"; a
                // missing id gives "0000".
                orderNumber = "000" + (response.paymentId != null ? response.paymentId : "") + "0";
                if (registrationUserData != null && response.updateUserProfileHash != null) {
                    registrationUserData.setUpdateUserProfileHash(response.updateUserProfileHash);
                }
                callback.onSuccess();
            } else {
                // A declined response carrying a client secret is treated as needing confirmation.
                // Callback, token and subscription id are saved before confirmation starts,
                // because the launcher callback reads them.
                if (response.paymentIntent != null && response.paymentIntent.clientSecret != null) {
                    deferredCallback = callback;
                    deferredTokenKey = token;
                    deferredSubscriptionId = response.subscriptionId;
                    confirmPayment(response.paymentIntent.clientSecret);
                } else {
                    callback.onError(response.flatError());
                }
            }
        } else {
            Log.d("", "sendUserRegistrationData: response is null!");
            callback.onError("Null response");
        }
    }

    /**
     * Hands the client secret to the launcher created by createPaymentLauncher; the outcome
     * arrives through that launcher's result callback.
     */
    public void confirmPayment(String clientSecret) {
        ConfirmPaymentIntentParams params = ConfirmPaymentIntentParams.create(clientSecret);

        paymentLauncher.confirm(params);
    }

    /**
     * Requires loaded settings; settingsData is null before getAppSettings runs or after
     * resetSettingsData.
     */
    public List<RegistrationSettingsResponse.PaymentPlan> getPaymentPlans() {
        return settingsData.getPaymentPlans();
    }

    /**
     * The email login is also stored under the Crashlytics key "phone", the same key the phone
     * login uses.
     */
    public void loginToAppWithEmail(String login, final String pass, Callback callback) {
        loggedInWithPhone = false;

        FirebaseCrashlytics.getInstance().setCustomKey("phone", login);
        doActionLogin(login, pass, null, null, null, callback);
    }

    public void loginToAppWithPhone(String countryCode, String phone, String pincode, Callback callback) {
        loggedInWithPhone = true;

        FirebaseCrashlytics.getInstance().setCustomKey("phone", phone);
        doActionLogin(null, null, countryCode, phone, pincode, callback);
    }

    /**
     * Maps an ISO name code to its dialing code through CountryCodePicker, e.g. "GB" gives "44".
     */
    public String countryCodeToPhoneCode(String namecode) {
        CountryCodePicker countryCodePicker = new CountryCodePicker(Session.context);
        countryCodePicker.setCountryForNameCode(namecode);
        return countryCodePicker.getSelectedCountryCodeAsInt() + "";
    }

    /**
     * Reverse lookup through CountryCodePicker, returning the name code of whichever country the
     * picker selects for the dialing code.
     */
    public String phoneCodeToCountryCode(int phoneCode) {
        CountryCodePicker countryCodePicker = new CountryCodePicker(Session.context);
        countryCodePicker.setCountryForPhoneCode(phoneCode);

        return countryCodePicker.getSelectedCountryNameCode() + "";
    }


    /**
     * Blocking login: gets a location fix if the server requires one, checks connectivity and GPS,
     * signs in and stores the token, then reloads both settings responses and hands off to
     * checkLogin. Credentials are saved only after checkLogin succeeds.
     */
    void doActionLogin(String login, String pass, String finalCountryCode, String phone, String pincode, Callback callback) {
        if (settingsData.getData().getRequireLoginFootprint() && Session.lastLocation == null) { //get first  location fix
            Intent intent = new Intent(Session.context, LocationService_.class);
            Utils.startForegroundService(FacebookSdk.getApplicationContext(), intent);

            int ki = 0;

            // Polls once a second. The check runs after each sleep and ki is tested before it is
            // incremented, so without a fix the loop ends after 11 sleeps, roughly 11 seconds.
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (Session.lastLocation != null || ki++ >= 10) {
                    break;
                }
            }

            if (Session.lastLocation == null) {
                callback.onError(Session.context.getString(R.string.no_gps_fix));
                return;
            }
        }

        // Both checks run even when no footprint is required; each one reports its own error to
        // the callback before returning false.
        if (!isNetworkAvailable(callback)) return;
        if (!isLocationaAvalible(callback)) return;

        try {
            Location loc = Session.lastLocation;

            final String deviceId = android.provider.Settings.Secure.getString(Session.context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            PackageInfo pInfo = Session.context.getPackageManager().getPackageInfo(Session.context.getPackageName(), 0);
            String version = pInfo.versionName;
            String uuid = UUIDUtils.id(Session.context);

            // The phone code comes from the country name code; for email login the country code
            // and phone arguments are null.
            HashMap<String, String> map = OAuthRequestBuilder.getBodyParametersWithGcm(login, pass, countryCodeToPhoneCode(finalCountryCode), phone, pincode, Session.FCM_TOKEN, uuid, deviceId, "", version);

            // With a footprint required, the coordinates use "0.0" if no location is known, but
            // accuracy and altitude read Session.lastLocation directly.
            if (settingsData.getData().getRequireLoginFootprint()) {
                String loginLat = loc == null ? "0.0" : String.valueOf(loc.getLatitude());
                String loginLng = loc != null ? String.valueOf(loc.getLongitude()) : "0.0";

                map.put("latitude", loginLat);
                map.put("longitude", loginLng);

                map.put("accuracy", Session.lastLocation.getAccuracy() + "");
                map.put("altitude", Session.lastLocation.getAltitude() + "");
            }

            SettingsResponse settingsResponse;

            LoginResponse response = Common.INSTANCE.getRetrofitLoginService().signIn(map).execute().body();
            L.d("RESPONSE --->" + response);

            if (response.getLoginData() != null) {
                Session.getInstance().setSubscriptionDelayedUntil(response.getLoginData().getSubscriptionDelayedUntil());
            }

            // A rejected login that carries a subscription start time opens the waiting screen.
            // NEW_TASK is added because the activity is started from a non-activity context.
            if (!response.isSuccess() && response.getSubscriptionStartDateTime() != null) {
                Intent subscriptionNotStartedIntent = new Intent(Session.context, SubscriptionNotStartedActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The start time is parsed as UTC "yyyy-MM-dd HH:mm:ss" and passed as epoch
                // milliseconds.
                subscriptionNotStartedIntent.putExtra(SubscriptionNotStartedActivity.getACTIVATION_DATE(), format.parse(response.getSubscriptionStartDateTime()).getTime());
                Session.context.startActivity(subscriptionNotStartedIntent);
                callback.onError("Subscription not started yet");
                return;
            }

            // No token means a failed login, whatever the success flag says; the flattened server
            // error is reported.
            if (TextUtils.isEmpty(response.getAuthToken())) {
                callback.onError(response.flatError());
                return;
            }

            // Must be set before getAppSettings below so that it takes the authorized settings
            // endpoint.
            Session.ACCESS_TOKEN = response.getAuthToken();
            Session.getInstance().setLastAccessToken(Session.ACCESS_TOKEN);

            // This user settings response is separate from the registration settings that
            // getAppSettings reloads; checkLogin validates and stores it.
            settingsResponse = Common.INSTANCE.getRetrofitPGService().getAppSettings().execute().body();

            getAppSettings(new Callback() {

                @Override
                public void onSuccess() {
                    checkLogin(response, settingsResponse, new Callback() {

                        @Override
                        public void onSuccess() {
                            Storage storage = Storage.getInstance(Session.context);

                            // Only the pair that was used to log in is stored, email with password
                            // or phone with pincode.
                            if (login != null && pass != null) {
                                storage.setLogin(login);
                                storage.setPass(pass);
                            }

                            if (phone != null && pincode != null) {
                                storage.setCountryCode2(finalCountryCode);
                                storage.setPhone(phone);
                                storage.setPincode(pincode);
                            }

                            Traits traits = new Traits()
                                    .putEmail(response.getLoginData().getEmail())
                                    .putFirstName(response.getLoginData().getFirstname())
                                    .putLastName(response.getLoginData().getLastname())
                                    .putPhone(response.getLoginData().getMobileNumber())
                                    .putCreatedAt(response.getLoginData().getCreatedAt());
                            SA.INSTANCE.identify(traits);

                            TutorialManager.INSTANCE.increaseLoginCounter();

                            callback.onSuccess();
                        }

                        @Override
                        public void onError(String error) {
                            callback.onError(error);
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    callback.onError(error);
                }

            });

        } catch (Exception ex) {
            // Any exception, including a null login body or an unparsable start date, ends the
            // login with the exception's message.
            callback.onError(ex.getMessage());
        }
    }

    /**
     * @return true if connection is available
     */
    public boolean isNetworkAvailable(Callback callback) {
        // Treats the presence of any active network as connectivity and does not test
        // reachability.
        boolean result = true;
        ConnectivityManager cm = (ConnectivityManager) Session.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        if (networkInfo == null) {
            callback.onError(Session.context.getString(R.string.no_data_connectivity));

            result = false;
        }

        return result;
    }

    protected boolean isLocationaAvalible(Callback callback) {
        // Get Location Manager and check the location mode and the GPS provider
        LocationManager lm = (LocationManager) Session.context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;

        try {
            // Battery-saving mode counts as too inaccurate for login. If the setting cannot be
            // read, the check is skipped and only the GPS provider test applies.
            if (android.provider.Settings.Secure.getInt(Session.context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE) == android.provider.Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
                callback.onError(Session.context.getString(R.string.gps_is_low_accuracy));

                return false;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        // The GPS provider itself must be enabled; network-only location is rejected.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            callback.onError(Session.context.getString(R.string.gps_is_off));

            return false;
        }

        return true;
    }

    /**
     * Validates and stores the user settings, then for a successful login fills the Session, loads
     * saved places, turns on auto-login and sets Flic and ghost mode. The callback gets exactly
     * one result along every path shown here.
     */
    void checkLogin(LoginResponse response, SettingsResponse settingsResponse, Callback callback) {
        if (settingsResponse == null) {
            callback.onError("Failed to get settings");

            return;
        }

        if (!settingsResponse.isSuccess()) {
            callback.onError(settingsResponse.error[0]);
            return;
        }

        // Preprocessed before it is stored, so readers of the Session see the processed settings.
        settingsResponse.getData().preprocessSettings();

        Session.getInstance().setSettingsResponse(settingsResponse);



        Session.SHOULD_SHOW_SIMSERIAL_WARNING = false;

        try {
            if (response.isSuccess()) {
                Session.getInstance().setLoginResponse(response);

                // Tracking intervals are copied from settings into static Session fields for the
                // rest of the session.
                Session.TRACKING_UPDATE_TIME_LOW = settingsResponse.getData().tracking_level_low;
                Session.TRACKING_UPDATE_TIME_MEDIUM = settingsResponse.getData().tracking_level_medium;
                Session.TRACKING_UPDATE_TIME_HIGH = settingsResponse.getData().tracking_level_high;

                RemoteConfig_ rc = RemoteConfig_.getInstance_(Session.context);
                rc.setup();


                // The Session captures the flag before it is set to true, so the first login on an
                // account sees false and later logins see true.
                Session.wasShownForCurrentAccount = SubscriptionRepository.INSTANCE.getWasShownForCurrentAccount();
                if (!SubscriptionRepository.INSTANCE.getWasShownForCurrentAccount()) {
                    SubscriptionRepository.INSTANCE.setWasShownForCurrentAccount(true);
                }

                // Trial hours are converted to seconds, e.g. 24 hours becomes 86400.
                TestAlertCommence.getInstance().saveCommenceValue(Session.context, settingsResponse.getData().alert_trial_hours * 3600);


                try {
                    Session.destinationListJson = Common.INSTANCE.getRetrofitPGService().getAllPlaces().execute().body();

                    if (Session.destinationListJson != null && Session.destinationListJson.isSuccess()) {
                        // On success checkPlaces does the session setup and execution continues;
                        // on failure checkPlaces reports the error and the method returns without
                        // calling onSuccess.
                        checkPlaces(true, callback);
                    } else {
                        checkPlaces(false, callback);
                        return;
                    }
                } catch (Exception e) {
                    L.e(e.getMessage(), e);
                    checkPlaces(false, callback);
                    return;
                }

                // Auto-login is enabled only once places have loaded.
                setAutologin(true);


            } else {
                callback.onError(response.flatError());
                return;
            }

            // Flic is initialised only when the user enabled it and the settings provide a
            // non-empty app id.
            if (Session.getInstance().getFlicEnabled() && Session.getInstance().getSettingsData().flicAppId != null && Session.getInstance().getSettingsData().flicAppId.length() > 0) {
                FlicManager.init(Session.context.getApplicationContext(), Session.getInstance().getSettingsData().flicAppId, Session.getInstance().getSettingsData().flicAppSecret);
            }
        } catch (Exception e) {
            // Any failure in this block, for example in remote config or Flic setup, is reported
            // with the generic unable-to-login message.
            L.e(e.getMessage());
            callback.onError(Session.context.getString(R.string.unable_to_login));
            return;
        }

        boolean enabled = false;

        // Ghost mode is turned on when the server enables it by default or the user saved that
        // preference; otherwise it is explicitly turned off.
        if (Session.getInstance().getSettingsData().ghostModeEnabledByDefault ||
                Storage.getInstance(Session.context).getGhostModeEnabledOnLogin()
        ) {
            enabled = true;
        }

        GhostModePresenter.INSTANCE.setEnabled(enabled);

        callback.onSuccess();
    }


    /**
     * apply() writes asynchronously; the new value is visible in memory at once.
     */
    public void setAutologin(boolean autoLogin) {
        SharedPreferences prefs = Session.context.getSharedPreferences("auto-login-prefs-name", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("auto-login-key-name", autoLogin).apply();
    }


    /**
     * On success it resets journey and meeting status, derives the PIN from the birth date,
     * refreshes the event id, switches to tracking and marks the user as logged in. On failure it
     * prefers the server's message when a response exists.
     */
    void checkPlaces(boolean success, Callback callback) {
        if (success) {
            Session.clearJourneyStatus();
            Session.clearMeetingStatus();

            setNewDob();

            Session.updateEventID();
            Session.appState = Storage.AppState.TRACK;

            SharedPreferences preferences = Session.context.getSharedPreferences("registration", Context.MODE_PRIVATE);
            // commit() writes synchronously, so the logged-in flag is on disk before the login
            // callback fires.
            preferences.edit().putBoolean("logged_in", true).commit();
        } else if(Session.destinationListJson != null && !Session.destinationListJson.isSuccess()) {
            callback.onError(Session.destinationListJson.message);
        } else {
            callback.onError(Session.context.getString(R.string.setrver_error));
        }
    }

    /**
     * Builds the PIN from day and month of birth, e.g. "1990-07-14" becomes "1407"; a date that
     * fails to parse leaves the stored PIN unchanged.
     */
    private void setNewDob() {
        try {
            SimpleDateFormat dobFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = dobFormat.parse(Session.getInstance().getLoginResponse().getLoginData().getDOB());
            SimpleDateFormat pinFormat = new SimpleDateFormat("ddMM");
            Storage.getInstance(Session.context).setPin(pinFormat.format(date)).save();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Result channel for every step; most methods call it on the thread that invoked them, while
     * the Stripe and PaymentLauncher paths call it from their own callbacks.
     */
    public interface Callback {
        void onSuccess();

        void onError(String error);
    }

    /**
     * Non-static inner class, so it is created through a manager instance. Fields start empty
     * rather than null, and performAddFamilyMembers skips entries whose first name is still empty.
     */
    public class FamilyMember {
        public String firstName = "";
        public String lastName = "";
        public String email = "";
        public String phoneNumber = "";
        public String countryCode = "";
    }

}
