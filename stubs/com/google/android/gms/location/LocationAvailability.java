/*
 * Stand-in for com.google.android.gms.location.LocationAvailability (Google Play services location): whether a
 * provider that the request uses is on.
 */
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
