// Stand-in for Google Play services (maps): a tile overlay on a GoogleMap; nothing is drawn. Only the members the app calls.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    public TileOverlay() {
    }

    public void clearTileCache() {
    }
}
