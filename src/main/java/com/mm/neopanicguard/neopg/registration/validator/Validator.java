package com.mm.neopanicguard.neopg.registration.validator;

/**
 * One rule for a form field. After isValid returns false, getErrorMessage tells the user why.
 */
public interface Validator<T> {

    boolean isValid(T value);

    /**
     * The reason the last checked value failed; empty when it passed.
     */
    String getErrorMessage();
}
