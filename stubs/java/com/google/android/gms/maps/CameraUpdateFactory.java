// Stand-in for the Google Maps Android API's CameraUpdateFactory: zoom is kept within the map's
// range 2..21, and bounds are fitted with web-mercator math on 256-px tiles at zoom 0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final double TILE_SIZE_PX = 256.0;
    private static final double MAX_MERCATOR_LATITUDE = 85.05112878;

    private CameraUpdateFactory() {}

    /**
     * Moves the target and keeps the zoom.
     */
    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((current, width, height) -> new CameraPosition(latLng, current.zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((current, width, height) -> new CameraPosition(latLng, clampZoom(zoom)));
    }

    /**
     * Centres the bounds at the largest zoom at which they fit in the map view less the padding
     * on each side. Applying it throws IllegalStateException while the map view has no size.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, width, height) -> {
            int roomX = width - 2 * padding;
            int roomY = height - 2 * padding;
            if (width <= 0 || height <= 0 || roomX <= 0 || roomY <= 0) {
                throw new IllegalStateException("Map size can't be 0 (or no larger than twice the padding):"
                        + " the map view has not been laid out yet.");
            }
            // Spans as fractions of the whole world's width and height.
            double spanX = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
            double spanY = mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude);
            double zoom = Math.min(fitZoom(roomX, spanX), fitZoom(roomY, spanY));
            return new CameraPosition(bounds.getCenter(), clampZoom((float) zoom));
        });
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /**
     * The zoom at which a span (a fraction of the world) is exactly roomPx pixels long.
     */
    private static double fitZoom(int roomPx, double span) {
        if (span <= 0) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.log(roomPx / (TILE_SIZE_PX * span)) / Math.log(2);
    }

    /**
     * Web-mercator y from 0 (north edge) to 1 (south edge).
     */
    private static double mercatorY(double latitude) {
        double lat = Math.max(-MAX_MERCATOR_LATITUDE, Math.min(MAX_MERCATOR_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
