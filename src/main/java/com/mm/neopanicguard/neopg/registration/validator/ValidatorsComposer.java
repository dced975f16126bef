package com.mm.neopanicguard.neopg.registration.validator;

/**
 * Runs several rules on one field in order and stops at the first that fails; its message is then
 * the composer's message.
 */
public class ValidatorsComposer<T> implements Validator<T> {

    private final Validator<T>[] validators;
    private String errorMessage = "";

    @SafeVarargs
    public ValidatorsComposer(Validator<T>... validators) {
        this.validators = validators;
    }

    @Override
    public boolean isValid(T value) {
        for (Validator<T> validator : validators) {
            if (!validator.isValid(value)) {
                errorMessage = validator.getErrorMessage();
                return false;
            }
        }
        errorMessage = "";
        return true;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }
}
