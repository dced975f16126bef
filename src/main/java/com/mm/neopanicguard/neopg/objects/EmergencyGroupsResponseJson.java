/*
 * Gson fills groups from the reply's array, beside the shared status fields.
 */
package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to GET user_emergency_contact_group.
 */
public class EmergencyGroupsResponseJson extends DefaultJsonResponse {
    /**
     * Null when the reply has no groups key.
     */
    @SerializedName("groups")
    public OneGroupResponse[] groups;
}
