// Stand-in for Google Play services (common): the outcome of a failed connection. None is made here (the client always
// connects), so it has no error code and nothing can resolve it. Only the members the app calls.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
    public static final int API_UNAVAILABLE = 16;

    public int getErrorCode() {
        return 0;
    }

    public boolean hasResolution() {
        return false;
    }

    public PendingIntent getResolution() {
        return null;
    }
}
