package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to creating a saved place, with the new place's id.
 */
public class CreatePlaceResponse extends DefaultJsonResponse {
    @SerializedName("id")
    public int id;
}
