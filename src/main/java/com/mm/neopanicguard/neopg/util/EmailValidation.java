package com.mm.neopanicguard.neopg.util;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks the form of an email address before it goes to the server. Cannot be instantiated.
 */
public final class EmailValidation {

    private EmailValidation() {
    }

    /**
     * True for a non-empty address of the usual name@domain.tld form; surrounding spaces are
     * ignored. Null or empty input is not valid.
     */
    public static boolean isValidEmail(CharSequence email) {
        if (email == null) {
            return false;
        }
        String trimmed = email.toString().trim();
        return !TextUtils.isEmpty(trimmed) && Patterns.EMAIL_ADDRESS.matcher(trimmed).matches();
    }
}
