// Stand-in for Google Play services (common): names an API a GoogleApiClient is built with. Only the members the app calls.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
