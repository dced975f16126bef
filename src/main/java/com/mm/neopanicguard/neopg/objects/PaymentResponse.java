package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a plan payment. A payment that needs confirming carries paymentIntent and
 * subscriptionId instead of success.
 */
public class PaymentResponse extends DefaultJsonResponse {
    @SerializedName("payment_id")
    public String paymentId;

    @SerializedName("updateUserProfileHash")
    public String updateUserProfileHash;

    @SerializedName("subscription_id")
    public String subscriptionId;

    @SerializedName("payment_intent")
    public PaymentIntent paymentIntent;

    public static class PaymentIntent {
        @SerializedName("client_secret")
        public String clientSecret;
    }
}
