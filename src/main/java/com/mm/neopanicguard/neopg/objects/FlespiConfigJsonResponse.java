package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Reply to user/supported_devices: the tracker types a user can add, keyed by device type id.
 */
public class FlespiConfigJsonResponse extends DefaultJsonResponse {
    @SerializedName("data")
    public Map<String, Device> data;

    public static class Device {
        @SerializedName("name")
        public String name;

        @SerializedName("description")
        public String description;

        @SerializedName("image")
        public String image;

        /**
         * Configuration fields the user fills in, keyed by the field's key.
         */
        @SerializedName("fields")
        public Map<String, Field> fields;
    }

    public static class Field {
        @SerializedName("name")
        public String name;
    }
}
