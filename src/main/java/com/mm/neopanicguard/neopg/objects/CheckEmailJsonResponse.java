/*
 * Gson fills taken from the reply's "taken" key; a missing key leaves false.
 */
package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to unauthorized/email_taken.
 */
public class CheckEmailJsonResponse extends DefaultJsonResponse {
    @SerializedName("taken")
    public boolean taken;
}
