/*
 * Turns a UserData record into the form fields of a registration request. The fields are signed
 * with an MD5 hash of a profile-hash prefix plus the email. The id, prefix and skip-payment flag
 * are held beside the user data and set through setters.
 */
package com.mm.neopanicguard.neopg.objects.registration;

import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.newregistration.RegistrationManager_;
import com.mm.neopanicguard.neopg.registration.UserData;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class RegistrationUserData {
    public UserData userData;
    /**
     * Prefix combined with the email to form data[hash]; it is used unchanged until
     * setUpdateUserProfileHash replaces it.
     */
    private String updateUserProfileHash = "YOUR_UPDATE_USER_PROFILE_HASH";
    private int id;
    /**
     * Stays null until setSkipPayment is called; getSkipPayment reads null as 0.
     */
    private Integer skipPayment;

    public RegistrationUserData(UserData userData) {
        this.userData = userData;
    }

    /**
     * Needs non-null dateOfBirth, password and emergency contact in userData, since each is
     * dereferenced; a null there throws NullPointerException.
     */
    public MultiValueMap multiValueMap() {
        String birthday = userData.dateOfBirth;
        // Expects day/month/year: "25/12/1990" sends dob[0]=1990, dob[1]=12, dob[2]=25. Any other
        // number of parts leaves the dob fields out.
        final String[] dobArray = birthday.split("/");

        // Filled in an anonymous subclass's instance initializer, which captures dobArray and
        // userData.
        MultiValueMap hash = new LinkedMultiValueMap() {
            {
                add("data[firstname]", userData.firstName);
                add("data[lastname]", userData.lastName);
                // Converts the stored country code to a dialling code through RegistrationManager_
                // and prefixes "+".
                add("data[mobile_country_code]", "+" + RegistrationManager_.getInstance_(Session.context)
                        .countryCodeToPhoneCode(userData.countryCode));
                add("data[mobile_number]", userData.phone);

                if (dobArray.length == 3) {
                    add("data[dob][0]", dobArray[2]);
                    add("data[dob][1]", dobArray[1]);
                    add("data[dob][2]", dobArray[0]);
                }

                add("data[email]", userData.email);
                // An empty password sends neither field; otherwise it is sent twice, the second
                // time as the confirmation field.
                if (!userData.password.isEmpty()) {
                    add("data[password]", userData.password);
                    add("data[password2]", userData.password);
                }
                add("data[agree_to_terms]", String.valueOf(userData.isTermsAccepted));
                add("data[coupon_code]", userData.couponCode);
                add("data[hash]", convertToMD5(updateUserProfileHash + userData.email));
                add("data[pin]", userData.pin);


                UserData.EmergencyContact emergencyContact = userData.getEmergencyContact();
                // The contact's first and last names are joined with one space into a single name
                // field.
                if (emergencyContact.isFilled()) {
                    add("data[emergency_contacts][0][name]", emergencyContact.firstName + " " + emergencyContact.lastName);
                    add("data[emergency_contacts][0][mobile_number]", emergencyContact.phoneNumber);
                    add("data[emergency_contacts][0][mobile_country_code]", emergencyContact.countryCode);
                }

            }
        };

        return hash;
    }

    /**
     * Each byte becomes hex without zero padding, so 0x0A appends "a" rather than "0a" and the
     * result can be shorter than 32 characters. The input is encoded with the platform default
     * charset, and the method returns "" if MD5 is unavailable.
     */
    private String convertToMD5(String string) {
        MessageDigest md5Inst = null;
        try {
            md5Inst = MessageDigest.getInstance("MD5");
            md5Inst.update(string.getBytes());
            byte[] messageDigest = md5Inst.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                hexString.append(Integer.toHexString(0xFF & aMessageDigest));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUpdateUserProfileHash() {
        return updateUserProfileHash;
    }

    public void setUpdateUserProfileHash(String updateUserProfileHash) {
        this.updateUserProfileHash = updateUserProfileHash;
    }

    public void setSkipPayment(Integer skipPayment) {
        this.skipPayment = skipPayment;
    }

    public int getSkipPayment() {
        return skipPayment != null ? skipPayment : 0;
    }
}
