// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps): called with
// the map once a MapView or SupportMapFragment has it ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
