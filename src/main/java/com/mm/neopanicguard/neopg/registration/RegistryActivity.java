/*
 * Runs a multi-step sign-up flow inside one activity, swapping a new fragment into the container
 * each time a step reports back through OnFragmentToggle. Personal details and then email and
 * password are merged into one UserData, which is sent through RegistrationManager. On success,
 * the returned registration data (an id and a profile hash) is kept, and the about, vehicle and
 * medical steps then post profile updates with that id and hash. Each successful update stores the
 * id and hash it returns. Country codes are read from a raw XML resource, with the session's top
 * countries placed first. apiAction must be assigned before onCreate reaches setRootUrl.
 */
package com.mm.neopanicguard.neopg.registration;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.newregistration.NewRegistrationActivity;
import com.mm.neopanicguard.neopg.newregistration.RegistrationCompleteFragment;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_;
import com.mm.neopanicguard.neopg.objects.registration.RegistrationSettings;
import com.mm.neopanicguard.neopg.objects.registration.RegistrationUserData;
import com.mm.neopanicguard.neopg.objects.registration.RegistrationUserResponse;
import com.mm.neopanicguard.neopg.registration.fragment.CompletingFragment;
import com.mm.neopanicguard.neopg.registration.fragment.MedicalInfoFragment;
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.bio.AboutUser;
import com.mm.neopanicguard.neopg.registration.fragment.aboutyou.AboutYouFragment;
import com.mm.neopanicguard.neopg.registration.fragment.emailconfirm.EmailConfirmFragment;
import com.mm.neopanicguard.neopg.registration.fragment.userdata.UserDataFragment;
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.bio.VehicleData;
import com.mm.neopanicguard.neopg.registration.fragment.vehicle.VehicleDetailsFragment;
import com.mm.neopanicguard.neopg.registration.interfaces.OnFragmentToggle;
import com.mm.neopanicguard.neopg.util.RootUrlUtils;
import com.mm.neopanicguard.neopg.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.springframework.util.LinkedMultiValueMap;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RegistryActivity extends AppCompatActivity implements OnFragmentToggle {

    private static final String TAG = "RegistryActivity";
    /**
     * Intent extra read in onCreate; when true, the new welcome layout is used instead of the
     * original one.
     */
    public static final String START_FROM_ABOUT_YOU = "startFromAboutYou";
    public static final String EMAIL_TAG = "email";
    public static final String PASSWORD_TAG = "password";
    /**
     * Not assigned in this class; it has to be set before onCreate runs or setRootUrl fails.
     */
    ServerApiAction apiAction;
    /**
     * Collects fields from two steps: personal data from the user data step, credentials and
     * consents from the email step.
     */
    private UserData userData = new UserData();
    private AboutUser aboutYou;
    private VehicleData vehicleData;
    /**
     * An empty value means the medical step opens without prefilled text.
     */
    private String medicalInfo = "";

    /**
     * Stays null until registration succeeds. Every profile update returns early while it is null
     * or its id is 0.
     */
    private RegistrationUserData registrationUserData;

    boolean newRegistration = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.adjustFontScale(this);
        newRegistration = getIntent().getBooleanExtra(START_FROM_ABOUT_YOU, false);
        if (newRegistration) {
            setContentView(R.layout.activity_registry_welcome_new);
        } else {
            setContentView(R.layout.activity_registry_welcome);
        }
        // Uses apiAction, so this relies on the field having been set before super.onCreate.
        setRootUrl();
        // Seeded with the spinner placeholder text so the about step has a default selection to
        // show.
        aboutYou = new AboutUser(getString(R.string.spinner_select));
        vehicleData = new VehicleData();
        // Fills countryCodes, which the user data step reads through getCountryCodes.
        getCountryCodeList();

        // Excludes the whole decor view and all of its descendants from autofill.
        disableAutofill();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void disableAutofill() {
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    @Override
    public void onUserDataFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        UserDataFragment userDataFragment = new UserDataFragment();
        ft.replace(R.id.fContainer, userDataFragment);
        // The back stack entry lets Back return to the welcome screen from this step.
        ft.addToBackStack("UserDataFragment");
        ft.commit();
    }

    @Override
    public void onEmailConfirmFragment(UserData userData) {
        // Copies only the personal fields into the shared userData, so credentials from a later
        // step are not overwritten.
        setUserDataFromUserDataFragment(userData);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        EmailConfirmFragment emailConfirmFragment = new EmailConfirmFragment();
        ft.replace(R.id.fContainer, emailConfirmFragment);
        ft.addToBackStack("EmailConfirmFragment");
        ft.commit();
    }

    @Override
    public void onCompletingFragment(UserData userData) {
        setUserDataFromEmailConfirmFragment(userData);
        // Sends the merged field, not the argument, so the request carries fields from both the
        // user data step and the email step.
        sendUserRegistrationData(this.userData);
    }

    @Override
    public void onAboutYouFragment(boolean isSuccess) {
        // On false the about, vehicle and medical steps are skipped and the flow finishes with an
        // empty medical text, so no profile update is sent.
        if (isSuccess) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            AboutYouFragment aboutYouFragment = new AboutYouFragment();
            aboutYouFragment.setData(aboutYou);
            ft.replace(R.id.fContainer, aboutYouFragment);
            // Unlike the first two steps, this replace is not added to the back stack.
            ft.commit();
        } else {
            onRegistrationFinish("");
        }
    }

    @Override
    public void onVehicleDetailsFragment(AboutUser aboutYou) {
        // A null argument keeps the earlier answers. The upload happens only when the fragment set
        // sendData.
        if (aboutYou != null) {
            this.aboutYou = aboutYou;
            if (this.aboutYou.sendData) {
                sendUserProfileUpdate(this.aboutYou);
            }
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        VehicleDetailsFragment vehicleDetailsFragment = new VehicleDetailsFragment();
        // Passes the stored vehicle data so the fragment shows values entered earlier.
        vehicleDetailsFragment.setData(vehicleData);
        ft.replace(R.id.fContainer, vehicleDetailsFragment);
        ft.commit();
    }

    @Override
    public void onMedicalInfoFragment(VehicleData vehicleData) {
        if (vehicleData != null) {
            this.vehicleData = vehicleData;
            // Only uploads when the vehicle data reports that it has changes to send.
            if (this.vehicleData.needSendData()) {
                sendUserProfileUpdate(this.vehicleData);
            }
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        MedicalInfoFragment medicalInfoFragment = new MedicalInfoFragment();
        if (!medicalInfo.isEmpty()) {
            medicalInfoFragment.setData(medicalInfo);
        }
        ft.replace(R.id.fContainer, medicalInfoFragment);
        ft.commit();
    }

    @Override
    public void onRegistrationFinish(String medicalInfo) {
        // A null or empty text skips the medical update entirely.
        if (!TextUtils.isEmpty(medicalInfo))
            sendUserProfileUpdate(medicalInfo);
        // When Utils.isHollie is true, a completion fragment is shown over rootView instead of
        // fContainer, and goToLogin runs only from its success callback. Otherwise goToLogin is
        // called directly.
        if (Utils.isHollie(this)) {
            RegistrationCompleteFragment fragment = RegistrationCompleteFragment.newInstance();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            fragment.setCallback(new RegistrationManager.Callback() {
                @Override
                public void onSuccess() {
                    goToLogin();
                }

                @Override
                public void onError(String message) {

                }
            });
            ft.replace(R.id.rootView, fragment);
            ft.commit();
        } else {
            goToLogin();
        }
    }

    private void goToLogin() {
    }

    /**
     * Stored value is passed to the medical fragment as prefill the next time that step opens.
     */
    public void setMedicalInfo(String medicalInfo) {
        this.medicalInfo = medicalInfo;
    }

    public void setVehicleData(VehicleData vehicleData) {
        this.vehicleData = vehicleData;
    }

    private void setRootUrl() {
        RootUrlUtils rootUrlUtils = new RootUrlUtils(this);
        apiAction.setRootUrl(rootUrlUtils.getRootUrl());
    }

    /**
     * Copies seven personal fields one by one into the shared userData instead of replacing the
     * object.
     */
    private void setUserDataFromUserDataFragment(UserData userData) {
        this.userData.firstName = userData.firstName;
        this.userData.lastName = userData.lastName;
        this.userData.countryName = userData.countryName;
        this.userData.countryNameCode = userData.countryNameCode;
        this.userData.countryCode = userData.countryCode;
        this.userData.phone = userData.phone;
        this.userData.dateOfBirth = userData.dateOfBirth;
    }

    private void setUserDataFromEmailConfirmFragment(UserData userData) {
        this.userData.email = userData.email;
        this.userData.password = userData.password;
        this.userData.isTermsAccepted = userData.isTermsAccepted;
        this.userData.isContentReceiveAccepted = userData.isContentReceiveAccepted;
    }

    /**
     * Built once by processCountryCodes, with top countries first. It is appended to and never
     * cleared, so a second fill would duplicate entries.
     */
    private List<String> countryCodes = new ArrayList<>();

    public List<String> getCountryCodes() {
        return countryCodes;
    }

    /**
     * The response must be non-null because it is dereferenced at once. On success, the id and
     * hash are copied only if registration data already exists.
     */
    void processRegistrationResponse(RegistrationUserResponse response) {
        Log.d(TAG, "sendUserRegistrationData: response != null");
        if (!response.isSuccess()) {
            Log.d(TAG, "sendUserRegistrationData: !response.isSuccess() " + response);
        } else {
            Log.d(TAG, "sendUserRegistrationData: response.isSuccess() id = " + response.id);
            if (registrationUserData != null) {
                registrationUserData.setId(response.id);
                registrationUserData.setUpdateUserProfileHash(response.updateUserProfileHash);
            }
        }
    }

    /**
     * Example: with top codes ["US","GB"] and codes ["AU","GB","US"], the top list becomes
     * ["us","gb"], the loop removes GB and US from codes, and countryCodes ends as
     * ["us","gb","AU"]. Top codes are stored lowercased while the rest keep the case they came in
     * with. Removal edits the caller's list in place. Without settings, the codes are appended
     * unchanged.
     */
    void processCountryCodes(List<String> codes) {
        RegistrationSettings registrationSettings = Session.getInstance().getRegistrationSettings();
        List<String> topCountriesCodes = new ArrayList<>();
        if (registrationSettings != null) {
            for (String countryCode : registrationSettings.topCountriesCodes) {
                topCountriesCodes.add(countryCode.toLowerCase(Locale.getDefault()));
            }
            // top countries go first, so they are dropped from the rest of the list
            Iterator<String> iterator = codes.iterator();
            while (iterator.hasNext()) {
                if (topCountriesCodes.contains(iterator.next().toLowerCase(Locale.getDefault()))) {
                    iterator.remove();
                }
            }
        }

        countryCodes.addAll(topCountriesCodes);
        countryCodes.addAll(codes);
    }

    void getCountryCodeList() {
        XmlPullParserFactory factory;
        XmlPullParser parser;
        List<String> codes = new ArrayList<>();

        // Try-with-resources closes the raw resource stream whether parsing ends normally or
        // through an exception.
        try (InputStream inputStream = getResources().openRawResource(R.raw.english)) {
            factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();

            parser.setInput(inputStream, "UTF-8");

            // getName is null for TEXT events, but name is only read on START_TAG, where it is set.
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Only country elements contribute, and each one adds its name_code
                        // attribute in upper case. An element missing that attribute makes
                        // toUpperCase throw, which ends the parse in the catch blocks below.
                        if (name.equals("country")) {
                            codes.add(parser.getAttributeValue(null, "name_code").toUpperCase());

                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;

                    default:
                        break;
                }
                // Advances to the next event. The loop ends at END_DOCUMENT.
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even after a parse failure, with whatever codes were collected before it, possibly
        // none.
        processCountryCodes(codes);
    }


    void sendUserRegistrationData(UserData userData) {
        RegistrationManager rm = RegistrationManager_.getInstance_(this);
        // UI work in both callbacks is posted with runOnUiThread before it touches fragments or
        // dialogs.
        rm.performRegistration(new RegistrationManager.Callback() {
            @Override
            public void onSuccess() {
                // Kept so that later profile updates have the new user's id and hash.
                registrationUserData = rm.registrationUserData;
                rm.getAppSettings(new RegistrationManager.Callback() {
                    @Override
                    public void onSuccess() {
                        // The payment plans screen opens only when at least one plan exists, user
                        // payments are enabled and skipPayment is 0. In every other case the
                        // completing fragment is shown.
                        if (rm.getPaymentPlans().size() > 0 && rm.getSettingsData().getData().enable_user_payments && rm.getRegistrationUserData().getSkipPayment() == 0) {
                            runOnUiThread(() -> {
                                Intent intent = new Intent(RegistryActivity.this, NewRegistrationActivity.class);
                                // The target fragment is passed as the enum ordinal, so
                                // NewRegistrationActivity has to map the int back with the same
                                // enum order.
                                intent.putExtra(NewRegistrationActivity.FRAGMENT, NewRegistrationActivity.FRAGMENT_TYPE.PAYMENT_PLANS.ordinal());
                                startActivity(intent);
                            });
                        } else {
                            runOnUiThread(() -> {
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                FragmentTransaction ft = fragmentManager.beginTransaction();
                                CompletingFragment completingFragment = new CompletingFragment();
                                Bundle bundle = new Bundle();
                                // The completing fragment receives the first name under the "name"
                                // argument key.
                                bundle.putString("name", userData.firstName);
                                completingFragment.setArguments(bundle);
                                ft.replace(R.id.fContainer, completingFragment);
                                ft.addToBackStack("CompletingFragment");
                                ft.commit();
                            });
                        }
                    }

                    @Override
                    public void onError(String message) {
                        runOnUiThread(() -> {
                            Utils.showErrorDialog(RegistryActivity.this, message);
                        });
                    }
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    Utils.showErrorDialog(RegistryActivity.this, message);
                });
            }
        }, userData);
    }

    void sendUserProfileUpdate(String medicalInfo) {
        // A null registration or an id of 0 means no user exists yet, so the update is dropped
        // without any request.
        if (registrationUserData == null) {
            return;
        }
        if (!(registrationUserData.getId() != 0))
            return;
        LinkedMultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
        params.add("medicalInfo", medicalInfo);
        // The profile hash from the last successful response authorises the update alongside the
        // medical text.
        params.add("data[hash]", registrationUserData.getUpdateUserProfileHash());
        // A blocking call on the calling thread, with the id sent as a string.
        RegistrationUserResponse response = apiAction.updateUserProfile(String.valueOf(registrationUserData.getId()), params);
        processUpdateResponse(response);
    }

    void sendUserProfileUpdate(AboutUser aboutYou) {
        if (registrationUserData == null) {
            return;
        }
        if (!(registrationUserData.getId() != 0))
            return;
        RegistrationUserResponse response = apiAction.updateUserProfile(String.valueOf(registrationUserData.getId()),
                aboutYou.multiValueMap(registrationUserData.getUpdateUserProfileHash()));
        Log.d(TAG, "processUpdateResponse: response != null");
        processUpdateResponse(response);
    }

    void sendUserProfileUpdate(VehicleData vehicleData) {
        if (registrationUserData == null) {
            return;
        }
        if (!(registrationUserData.getId() != 0))
            return;
        RegistrationUserResponse response = apiAction.updateUserProfile(String.valueOf(registrationUserData.getId()),
                vehicleData.multiValueMap(registrationUserData.getUpdateUserProfileHash()));
        Log.d(TAG, "processUpdateResponse: response != null");
        processUpdateResponse(response);
    }

    /**
     * Each successful update replaces the stored id and hash, so the next update sends the latest
     * hash. The response must be non-null.
     */
    void processUpdateResponse(RegistrationUserResponse response) {
        if (!response.isSuccess()) {
            Log.d(TAG, "processUpdateResponse: !response.isSuccess() " + Arrays.toString(response.error));
        } else {
            Log.d(TAG, "processUpdateResponse: response.isSuccess() id = " + response.id);
            if (registrationUserData != null) {
                registrationUserData.setId(response.id);
                registrationUserData.setUpdateUserProfileHash(response.updateUserProfileHash);
                Log.d(TAG, "processUpdateResponse: updated");
            }
        }
    }
}
