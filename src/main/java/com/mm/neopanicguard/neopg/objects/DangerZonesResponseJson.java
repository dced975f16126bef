package com.mm.neopanicguard.neopg.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to GET zones. Call parseCoords before reading the zones' formatedCoords.
 */
public class DangerZonesResponseJson extends DefaultJsonResponse {
    @SerializedName("danger_zones")
    public List<DangerZoneObject> danger_zones;

    public void parseCoords() {
        if (danger_zones == null) {
            return;
        }
        for (DangerZoneObject zone : danger_zones) {
            zone.parseCoords();
        }
    }
}
