// Stand-in for Google Play services (maps): what a tile overlay is made from; its provider is not kept.
// Only the members the app calls.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    public TileOverlayOptions tileProvider(TileProvider provider) {
        return this;
    }
}
