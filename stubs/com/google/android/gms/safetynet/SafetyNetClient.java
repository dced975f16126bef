// Stand-in for Google Play services SafetyNet (com.google.android.gms:play-services-safetynet): the
// reCAPTCHA check. There is no reCAPTCHA service and no one to solve a challenge here, so the check
// passes at once for any site key and issues a fresh user response token, "<site key>.<random UUID>",
// which the app then sends to its reCAPTCHA verification host (the stub server). A missing site key
// fails with DEVELOPER_ERROR.
package com.google.android.gms.safetynet;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class SafetyNetClient {

    private final Activity activity;

    SafetyNetClient(Activity activity) {
        this.activity = activity;
    }

    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        if (siteKey == null || siteKey.trim().isEmpty()) {
            return Tasks.forException(new ApiException(
                    new Status(CommonStatusCodes.DEVELOPER_ERROR, "reCAPTCHA site key is missing")));
        }
        String token = siteKey.trim() + "." + UUID.randomUUID();
        return Tasks.forResult(new SafetyNetApi.RecaptchaTokenResponse(token));
    }
}
