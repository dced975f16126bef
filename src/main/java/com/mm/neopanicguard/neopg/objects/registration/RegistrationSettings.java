/*
 * Holds the lists and links used by registration forms, such as countries, appearance choices,
 * restricted email domains, and terms and privacy URLs. The gender methods do not use these
 * fields; they re-read a key-to-label gender map from RegistrationManager_ on each call. They
 * convert between map keys and list positions by the order in which the map iterates its keys.
 */
package com.mm.neopanicguard.neopg.objects.registration;

import android.content.Context;

import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RegistrationSettings {
    /**
     * With the no-arg constructor, the URLs default to empty strings,
     * registrationRestrictedDomains to an empty list, and the other lists to null.
     */
    public String termsUrl = "";
    public String privacyUrl = "";
    public List<String> topCountries = null;
    public List<String> topCountriesCodes = null;
    public List<String> hairColor = null;
    public List<String> eyeColor = null;
    public List<String> build = null;
    public List<String> height = null;
    public List<String> registrationRestrictedDomains = new ArrayList<>();

    public RegistrationSettings() {
    }

    /**
     * Stores the given list references as they are, so later changes by the caller show through
     * and null arguments stay null.
     */
    public RegistrationSettings(
            String termsUrl,
            String privacyUrl,
            List<String> topCountries,
            List<String> topCountriesCodes,
            List<String> hairColor,
            List<String> eyeColor,
            List<String> build,
            List<String> height,
            List<String> registrationRestrictedDomains
    ) {
        this.termsUrl = termsUrl;
        this.privacyUrl = privacyUrl;
        this.topCountries = topCountries;
        this.topCountriesCodes = topCountriesCodes;
        this.hairColor = hairColor;
        this.eyeColor = eyeColor;
        this.build = build;
        this.height = height;
        this.registrationRestrictedDomains = registrationRestrictedDomains;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public List<String> getTopCountries() {
        return topCountries;
    }

    public List<String> getTopCountriesCodes() {
        return topCountriesCodes;
    }

    public List<String> getHairColor() {
        return hairColor;
    }

    /**
     * Labels are added in the map's key iteration order, and positionFromGenderKey and
     * convertGenderIndex rely on that same order to map list positions back to keys.
     */
    public List<String> getGender(Context context) {
        Map<Integer, String> data = RegistrationManager_.getInstance_(context)
                .getSettingsData()
                .getData()
                .getGenders();

        List<String> gendersList = new ArrayList<>();
        for (Integer key: data.keySet()) {
            gendersList.add(data.get(key));
        }
        return gendersList;
    }

    /**
     * The index argument is used as a map key, not a list position; for a key with no entry the
     * result is null.
     */
    public String getGenderByIndex(Context context, int index) {
        Map<Integer, String> data = RegistrationManager_.getInstance_(context)
                .getSettingsData()
                .getData()
                .getGenders();
        return (data.get(index) != null) ? data.get(index) : null;
    }

    /**
     * Returns the key's position in key iteration order, or -1 if absent; with keys iterated as 1,
     * 2, 5, key 5 gives 2.
     */
    public int positionFromGenderKey(Context context, int key) {
        Map<Integer, String> data = RegistrationManager_.getInstance_(context).getSettingsData().getData().getGenders();
        Integer[] values = data.keySet().toArray(new Integer[data.keySet().size()]);
        List<Integer> values2Array = Arrays.asList(values);
        return values2Array.indexOf(key);
    }

    /**
     * Reverses positionFromGenderKey: with keys 1, 2, 5, index 2 gives 5. An index outside 0 to
     * size-1 throws ArrayIndexOutOfBoundsException.
     */
    public int convertGenderIndex(Context context, int index) {
        Map<Integer, String> data = RegistrationManager_.getInstance_(context).getSettingsData().getData().getGenders();

        Integer[] values = data.keySet().toArray(new Integer[data.keySet().size()]);
        return values[index];
    }

    public List<String> getEyeColor() {
        return eyeColor;
    }

    public List<String> getBuild() {
        return build;
    }

    public List<String> getHeight() {
        return height;
    }

    public List<String> getRestrictedDomains() {
        return registrationRestrictedDomains;
    }

    @Override
    public String toString() {
        return "RegistrationSettings{" +
                "termsUrl='" + termsUrl + '\'' +
                ", privacyUrl='" + privacyUrl + '\'' +
                ", topCountries=" + topCountries +
                ", topCountriesCodes=" + topCountriesCodes +
                ", hairColor=" + hairColor +
                ", eyeColor=" + eyeColor +
                ", build=" + build +
                ", height=" + height +
                ", restrictedDomains=" + registrationRestrictedDomains +
                '}';
    }
}
