// Stand-in for Google Play services location (com.google.android.gms:play-services-location): the
// fused location API reached through a connected GoogleApiClient. The stand-in's fixes are those of
// Android's LocationManager (see LocationServices).
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /** Replaces any earlier subscription of the same listener. Fixes arrive on the caller's looper. */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
