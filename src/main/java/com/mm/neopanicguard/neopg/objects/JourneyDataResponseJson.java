package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to GET user_place: the user's saved places.
 */
public class JourneyDataResponseJson extends DefaultJsonResponse {
    @SerializedName("places")
    public PlaceFromXml[] places;
}
