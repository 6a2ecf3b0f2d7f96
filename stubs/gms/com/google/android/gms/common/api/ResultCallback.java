// Stand-in for Google Play services (common): receives the result of a PendingResult. Only the members the app calls.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
