package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to creating an emergency contact group, with the new group's id.
 */
public class CreateGroupJsonResponse extends DefaultJsonResponse {
    @SerializedName("id")
    public String id;
}
