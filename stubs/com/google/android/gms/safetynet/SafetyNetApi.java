// Stand-in for Google Play services SafetyNet (com.google.android.gms:play-services-safetynet): the
// result types of the SafetyNet calls.
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    /** The answer to a passed reCAPTCHA check: the user response token to verify on the server. */
    class RecaptchaTokenResponse {
        private final String tokenResult;

        RecaptchaTokenResponse(String tokenResult) {
            this.tokenResult = tokenResult;
        }

        public String getTokenResult() {
            return tokenResult;
        }
    }
}
