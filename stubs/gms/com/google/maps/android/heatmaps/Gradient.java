// Stand-in for android-maps-utils (heatmaps): only dead app code uses it, so it just compiles.
package com.google.maps.android.heatmaps;

public class Gradient {
    public Gradient(int[] colors, float[] startPoints) {
    }
}
