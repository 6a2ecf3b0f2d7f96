// Stand-in for Google Play services (maps): the source of a tile overlay; nothing draws tiles here.
package com.google.android.gms.maps.model;

public interface TileProvider {
}
