/*
 * Gson fills a saved place's fields, and getLatLng turns the two coordinates into a map LatLng.
 */
package com.mm.neopanicguard.neopg.objects;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A place the user saved on the server (user_place).
 */
public class PlaceFromXml implements Serializable {
    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    /**
     * Empty rather than null when the key is absent.
     */
    @SerializedName("address")
    public String address = "";

    /**
     * Primitive, so a missing coordinate reads as 0.
     */
    @SerializedName("latitude")
    public double latitude;

    @SerializedName("longitude")
    public double longitude;

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }
}
