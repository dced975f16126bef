// Stand-in for Google Play services SafetyNet (com.google.android.gms:play-services-safetynet): the
// entry point of the SafetyNet API.
package com.google.android.gms.safetynet;

import android.app.Activity;

import com.google.android.gms.common.api.Api;

public final class SafetyNet {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("SafetyNet.API");

    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient(activity);
    }
}
