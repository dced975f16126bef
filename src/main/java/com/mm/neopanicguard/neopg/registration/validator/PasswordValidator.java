package com.mm.neopanicguard.neopg.registration.validator;

import android.content.res.Resources;

import com.mm.neopanicguard.neopg.R;

/**
 * The password rule: at least MIN_LENGTH characters, among them an upper-case letter, a digit and
 * a special character (anything that is neither a letter, a digit nor a space, e.g. &amp;@*).
 * The message names the first rule the password breaks.
 */
public class PasswordValidator implements Validator<String> {

    public static final int MIN_LENGTH = 10;

    private final Resources resources;
    private String errorMessage = "";

    public PasswordValidator(Resources resources) {
        this.resources = resources;
    }

    @Override
    public boolean isValid(String value) {
        String password = value == null ? "" : value;
        boolean hasUpperCase = false;
        boolean hasDigit = false;
        boolean hasSpecial = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (Character.isUpperCase(c)) {
                hasUpperCase = true;
            } else if (Character.isDigit(c)) {
                hasDigit = true;
            } else if (!Character.isLetter(c) && !Character.isWhitespace(c)) {
                hasSpecial = true;
            }
        }

        if (password.length() < MIN_LENGTH) {
            errorMessage = resources.getString(R.string.password_rule_length, MIN_LENGTH);
        } else if (!hasUpperCase) {
            errorMessage = resources.getString(R.string.password_rule_upper_case);
        } else if (!hasDigit) {
            errorMessage = resources.getString(R.string.password_rule_digit);
        } else if (!hasSpecial) {
            errorMessage = resources.getString(R.string.password_rule_special);
        } else {
            errorMessage = "";
        }
        return errorMessage.isEmpty();
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }
}
