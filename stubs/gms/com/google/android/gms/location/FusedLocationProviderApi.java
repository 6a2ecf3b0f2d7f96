// Stand-in for Google Play services (location): fused location requests forwarded to LocationManager's GPS provider.
// Only the members the app calls.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Fixes come only from the GPS provider, using just the request's interval. Play services'
        // fused provider can also draw on network and other sources.
        LocationServices.locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.getInterval(), 0, forwarder, Looper.getMainLooper());
        forwarders.put(listener, forwarder);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            LocationServices.locationManager(client).removeUpdates(forwarder);
        }
    }

    public Location getLastLocation(GoogleApiClient client) {
        return LocationServices.locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }
}
