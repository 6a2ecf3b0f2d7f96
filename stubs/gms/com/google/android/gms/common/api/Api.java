// Stand-in for Google Play services (common): an API a GoogleApiClient is built with; the client ignores it. Only the
// members the app calls.
package com.google.android.gms.common.api;

public final class Api {
}
