/*
 * Stand-in for com.google.android.gms.location.LocationSettingsResponse (Google Play services location): the answer
 * of SettingsClient when the settings serve every request.
 */
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
