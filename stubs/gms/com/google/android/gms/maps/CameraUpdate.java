// Stand-in for Google Play services (maps): a camera move to a zoom, or to the zoom that fits bounds into the map's
// size (only the zoom is kept). Only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private static final double TILE = 256.0;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(float zoom, LatLngBounds bounds, int padding) {
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition resolve(int width, int height) {
        if (bounds == null) {
            return new CameraPosition(zoom);
        }
        double w = Math.max((width > 0 ? width : TILE) - 2.0 * padding, 1.0);
        double h = Math.max((height > 0 ? height : TILE) - 2.0 * padding, 1.0);
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        double latSpan = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / (2.0 * Math.PI);
        double z = Math.min(fitZoom(w, lngSpan / 360.0), fitZoom(h, latSpan));
        return new CameraPosition((float) Math.max(2.0, Math.min(21.0, z)));
    }

    private static double fitZoom(double pixels, double worldFraction) {
        return worldFraction <= 0 ? 21.0 : Math.log(pixels / (TILE * worldFraction)) / Math.log(2.0);
    }

    private static double mercator(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude)));
        return Math.log(Math.tan(Math.PI / 4.0 + lat / 2.0));
    }
}
