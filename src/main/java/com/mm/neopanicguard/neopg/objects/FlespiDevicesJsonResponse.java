package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to GET user/device: the trackers the user has added.
 */
public class FlespiDevicesJsonResponse extends DefaultJsonResponse {
    @SerializedName("devices")
    public List<Device> devices;

    public static class Device {
        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;

        /**
         * "yyyy-MM-dd HH:mm:ss" UTC.
         */
        @SerializedName("created_at")
        public String createdAt;

        @SerializedName("device_type_id")
        public int deviceTypeId;

        /**
         * The field values as a JSON object text, e.g. {"port":"1234"}.
         */
        @SerializedName("configuration")
        public String configuration;
    }
}
