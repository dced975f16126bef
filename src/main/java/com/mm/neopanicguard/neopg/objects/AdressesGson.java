/*
 * Gson fills these classes from the reply by their SerializedName keys. Each result has a name, a
 * formatted address and a location nested under geometry, and getlatLng turns that location into a
 * map LatLng.
 */
package com.mm.neopanicguard.neopg.objects;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the Google Places text search.
 */
public class AdressesGson {
    @SerializedName("results")
    public List<Result> results;

    public static class Result {
        @SerializedName("name")
        public String name;

        @SerializedName("formatted_address")
        public String current_address;

        @SerializedName("geometry")
        public Geometry geometry;
    }

    public static class Geometry {
        @SerializedName("location")
        public Location location;
    }

    public static class Location {
        /**
         * lat and lng are primitives, so a missing key leaves 0.0 rather than null.
         */
        @SerializedName("lat")
        public double lat;

        @SerializedName("lng")
        public double lng;

        /**
         * Builds a new LatLng on every call from the current lat and lng.
         */
        public LatLng getlatLng() {
            return new LatLng(lat, lng);
        }
    }
}
