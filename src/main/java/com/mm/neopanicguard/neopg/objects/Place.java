package com.mm.neopanicguard.neopg.objects;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point on the map: the user's location, a journey's start or end, or a search result.
 * id is -1 for points that are not saved places.
 */
public class Place {
    public int id;
    public String name = "";
    public String businessName;
    public String address = "";
    public LatLng latLng = new LatLng(0, 0);

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    /**
     * "Business, address" when a business name is known, else the address.
     */
    public String getAddressWithBusinessName() {
        if (businessName == null || businessName.isEmpty()) {
            return address;
        }
        if (address == null || address.isEmpty()) {
            return businessName;
        }
        return businessName + ", " + address;
    }

    /**
     * "latitude,longitude", as the directions request takes it.
     */
    public String latLngToString() {
        return latLng.latitude + "," + latLng.longitude;
    }
}
