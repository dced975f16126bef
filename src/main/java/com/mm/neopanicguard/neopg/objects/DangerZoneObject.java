package com.mm.neopanicguard.neopg.objects;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A danger zone or login footprint: a named polygon. coords holds the corners as
 * [latitude, longitude] pairs; parseCoords turns them into formatedCoords.
 */
public class DangerZoneObject {
    @SerializedName("name")
    public String name;

    @SerializedName("group")
    public Group group;

    @SerializedName("coords")
    public List<double[]> coords;

    public transient ArrayList<LatLng> formatedCoords = new ArrayList<>();

    public void parseCoords() {
        formatedCoords = new ArrayList<>();
        if (coords == null) {
            return;
        }
        for (double[] point : coords) {
            if (point != null && point.length >= 2) {
                formatedCoords.add(new LatLng(point[0], point[1]));
            }
        }
    }

    public static class Group {
        @SerializedName("name")
        public String name;

        /**
         * A colour Color.parseColor reads, e.g. "#FF0000".
         */
        @SerializedName("rgb_color")
        public String rgb_color;
    }
}
