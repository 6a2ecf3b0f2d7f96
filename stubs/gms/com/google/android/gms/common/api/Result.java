// Stand-in for Google Play services (common): the result a PendingResult delivers. Only the members the app calls.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
