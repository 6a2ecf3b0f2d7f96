// Stand-in for Google Play services (maps): the map's on-screen controls; there are none, so nothing is kept.
// Only the members the app calls.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
