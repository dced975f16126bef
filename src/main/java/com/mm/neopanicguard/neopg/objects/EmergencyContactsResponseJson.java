/*
 * Gson fills contacts from the reply's array, beside the shared status fields.
 */
package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to GET user_emergency_contact.
 */
public class EmergencyContactsResponseJson extends DefaultJsonResponse {
    /**
     * Null when the reply has no contacts key.
     */
    @SerializedName("contacts")
    public OneContactResponse[] contacts;
}
