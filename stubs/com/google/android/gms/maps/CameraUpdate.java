// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps): a camera move,
// made by CameraUpdateFactory and applied by GoogleMap.moveCamera / animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this move, for a map view of the given size in pixels. */
    CameraPosition apply(int width, int height, float density) {
        if (bounds == null) {
            return CameraPosition.fromLatLngZoom(target, GoogleMap.clampZoom(zoom));
        }
        // Fit the bounds, in world units at zoom 0, into the view less the padding on every side.
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        if (east < west) {
            east += 1.0; // the box crosses the 180th meridian
        }
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double unit = Projection.scale(0f, density);
        double availableWidth = Math.max(1, width - 2 * padding);
        double availableHeight = Math.max(1, height - 2 * padding);
        double fitWidth = (east - west) > 0 ? availableWidth / ((east - west) * unit) : Double.POSITIVE_INFINITY;
        double fitHeight = (south - north) > 0 ? availableHeight / ((south - north) * unit) : Double.POSITIVE_INFINITY;
        double fit = Math.min(fitWidth, fitHeight);
        float fittedZoom = Double.isInfinite(fit) ? GoogleMap.MAX_ZOOM : (float) (Math.log(fit) / Math.log(2.0));
        double centerX = (west + east) / 2.0;
        double centerY = (north + south) / 2.0;
        LatLng center = new LatLng(Projection.latitude(centerY), centerX * 360.0 - 180.0);
        return CameraPosition.fromLatLngZoom(center, GoogleMap.clampZoom(fittedZoom));
    }
}
