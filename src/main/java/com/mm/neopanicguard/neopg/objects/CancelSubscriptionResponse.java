package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to user/cancelSubscription. delayedUntil is set when the plan stays active until that date.
 */
public class CancelSubscriptionResponse extends DefaultJsonResponse {
    @SerializedName("delayed_until")
    public String delayedUntil;
}
