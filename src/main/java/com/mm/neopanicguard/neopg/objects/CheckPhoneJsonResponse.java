package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to the verification SMS request; the id is sent back with the code.
 */
public class CheckPhoneJsonResponse extends DefaultJsonResponse {
    @SerializedName("verification_id")
    public Integer verificationId;
}
