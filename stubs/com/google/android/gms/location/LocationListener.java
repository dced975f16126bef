// Stand-in for Google Play services location (com.google.android.gms:play-services-location): the
// listener that the fused location API delivers fixes to.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
