// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps): a round end of
// a polyline.
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {

    public RoundCap() {
    }

    @Override
    public String toString() {
        return "[RoundCap]";
    }
}
