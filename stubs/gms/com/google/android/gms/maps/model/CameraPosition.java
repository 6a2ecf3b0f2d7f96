// Stand-in for Google Play services (maps): the camera's zoom. Only the members the app calls.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final float zoom;

    public CameraPosition(float zoom) {
        this.zoom = zoom;
    }
}
