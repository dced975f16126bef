/*
 * Gson-mapped result of a login request, extending the shared JSON response fields with an auth
 * token, state, nested login data and a subscription start time; only some of the fields have
 * getters.
 */
package com.mm.neopanicguard.neopg.objects.login;

import com.google.gson.annotations.SerializedName;
import com.mm.neopanicguard.neopg.objects.DefaultJsonResponse;

public class LoginResponse extends DefaultJsonResponse {
    @SerializedName("authToken")
    private String mAuthToken;

    @SerializedName("state")
    private String mState;

    private String mTokenType;
    private long mExpiresIn;
    private String mScope;
    private String mRefreshToken;

    @SerializedName("data")
    private LoginData mData;

    @SerializedName("subscriptionStartDateTime")
    private String mSubscriptionStartDateTime;

    public String getAuthToken() {
        return mAuthToken;
    }

    public LoginData getLoginData() {
        return mData;
    }

    public String getState() {
        return mState;
    }

    @Override
    public String toString() {
        // Leaves out mState and mSubscriptionStartDateTime, so those two never appear in logged
        // output.
        return "LoginResponse{" +
                "mAuthToken='" + mAuthToken + '\'' +
                ", mTokenType='" + mTokenType + '\'' +
                ", mExpiresIn=" + mExpiresIn +
                ", mScope='" + mScope + '\'' +
                ", mRefreshToken='" + mRefreshToken + '\'' +
                ", mData=" + mData +
                '}';
    }

    public String getSubscriptionStartDateTime() {
        return mSubscriptionStartDateTime;
    }


}
