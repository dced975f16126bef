package com.mm.neopanicguard.neopg.registration.interfaces;

import com.mm.neopanicguard.neopg.registration.UserData;
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.bio.AboutUser;
import com.mm.neopanicguard.neopg.registrationv2.registration.fragments.bio.VehicleData;

/**
 * The host of the v1 registration steps (RegistryActivity). Each step hands what it gathered to
 * the host, which keeps it and shows the next step.
 */
public interface OnFragmentToggle {

    /** Shows the first step: name, phone and date of birth. */
    void onUserDataFragment();

    /** The first step is done; shows the email, password and terms step. */
    void onEmailConfirmFragment(UserData userData);

    /** The email step is done; the account is registered. */
    void onCompletingFragment(UserData userData);

    /** After registering: true goes on to the profile (about you), false finishes. */
    void onAboutYouFragment(boolean isSuccess);

    /** The about-you step is done (null when skipped); shows the vehicle step. */
    void onVehicleDetailsFragment(AboutUser aboutYou);

    /** The vehicle step is done (null when skipped); shows the medical step. */
    void onMedicalInfoFragment(VehicleData vehicleData);

    /** The medical step is done (empty when skipped); registration ends. */
    void onRegistrationFinish(String medicalInfo);
}
