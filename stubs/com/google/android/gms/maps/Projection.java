// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps): turns screen
// pixels of the map view into map points and back, by the Web Mercator projection the map uses (a
// world 256 dp wide at zoom 0, doubling with each zoom level, the camera target at the view's
// centre).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private static final double MAX_LATITUDE = 85.05112878;

    private final double centerX;
    private final double centerY;
    private final double scale;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        scale = scale(camera.zoom, density);
        centerX = x(camera.target.longitude) * scale;
        centerY = y(camera.target.latitude) * scale;
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) * scale - centerX;
        // take the copy of the world nearest the centre
        dx -= Math.rint(dx / scale) * scale;
        double dy = y(location.latitude) * scale - centerY;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    LatLng fromScreen(double screenX, double screenY) {
        double wx = (centerX + screenX - width / 2.0) / scale;
        double wy = (centerY + screenY - height / 2.0) / scale;
        return new LatLng(latitude(wy), wx * 360.0 - 180.0);
    }

    /** Pixels across the whole world at this zoom. */
    static double scale(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** World x in [0, 1) from west to east. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** World y in [0, 1] from north to south. */
    static double y(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4.0 + lat / 2.0)) / (2.0 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(2.0 * Math.atan(Math.exp((0.5 - y) * 2.0 * Math.PI)) - Math.PI / 2.0);
    }
}
