/*
 * Collects a user's physical description and turns it into form fields for a request. Hair colour,
 * eye colour, build and height start as the spinner placeholder text and are left out of the map
 * until they differ from it; gender and hash are always sent.
 */
package com.mm.neopanicguard.neopg.registrationv2.registration.fragments.bio;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class AboutUser {
    public String gender = "Male";
    int rbIsChecked = -1;
    int spHairColorPosition = -1;
    int spEyeColorPosition = -1;
    int spBuildPosition = -1;
    int spHeightPosition = -1;
    int spGenderPosition = -1;

    private final String spInitialText;
    String hairColor;
    String eyeColor;
    String build;
    String height;

    public boolean sendData;

    public AboutUser(String spInitialText) {
        this.spInitialText = spInitialText;

        // Starting all four at the placeholder makes each count as unset until the UI replaces it.
        hairColor = spInitialText;
        eyeColor = spInitialText;
        build = spInitialText;
        height = spInitialText;
        sendData = false;
    }

    public MultiValueMap<String, String> multiValueMap(String hash) {
        MultiValueMap<String, String> map = new LinkedMultiValueMap<>();

        // Gender becomes a numeric code: "Male" gives "1", "Female" gives "2", any other text
        // gives "0"; the match is case-sensitive, so "male" gives "0".
        map.add("data[gender]", (gender.equals("Male") ? 1 : gender.equals("Female") ? 2 : 0) + "");
        map.add("data[hash]", hash);

        // Only changed values are sent: with hairColor "Brown" the map gains
        // data[hair_colour]=Brown, while the placeholder adds nothing.
        if (!hairColor.equals(spInitialText)) {
            map.add("data[hair_colour]", hairColor);
        }

        if (!eyeColor.equals(spInitialText)) {
            map.add("data[eye_colour]", eyeColor);
        }

        if (!build.equals(spInitialText)) {
            map.add("data[build]", build);
        }

        if (!height.equals(spInitialText)) {
            map.add("data[height]", height);
        }

        return map;
    }
}
