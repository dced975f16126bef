// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps): the shape at
// one end of a polyline.
package com.google.android.gms.maps.model;

public class Cap {

    protected Cap() {
    }
}
