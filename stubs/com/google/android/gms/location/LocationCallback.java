/*
 * Stand-in for com.google.android.gms.location.LocationCallback (Google Play services location): what a
 * FusedLocationProviderClient tells about fixes and providers.
 */
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
