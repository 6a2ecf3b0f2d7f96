// Stand-in for android-maps-utils (heatmaps): only dead app code uses it, so it just compiles; it draws nothing.
package com.google.maps.android.heatmaps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileProvider;

import java.util.Collection;

public class HeatmapTileProvider implements TileProvider {
    public void setData(Collection<LatLng> data) {
    }

    public static class Builder {
        public Builder data(Collection<LatLng> data) {
            return this;
        }

        public Builder gradient(Gradient gradient) {
            return this;
        }

        public Builder radius(int radius) {
            return this;
        }

        public HeatmapTileProvider build() {
            return new HeatmapTileProvider();
        }
    }
}
