/*
 * Stand-in for com.google.android.gms.location.SettingsClient (Google Play services location): checks with
 * android.location.LocationManager that the providers each request asks for (see LocationRequest) are on. When
 * one is off, the task fails with a ResolvableApiException whose resolution opens the system's location
 * settings; when the device has none of them, with SETTINGS_CHANGE_UNAVAILABLE.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (LocationRequest locationRequest : request.requests) {
            boolean present = false;
            for (String provider : locationRequest.providers()) {
                if (!manager.getAllProviders().contains(provider)) {
                    continue;
                }
                present = true;
                if (!manager.isProviderEnabled(provider)) {
                    PendingIntent settings = PendingIntent.getActivity(context, 0,
                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                    return Tasks.forException(new ResolvableApiException(new Status(
                            LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "location provider " + provider + " is off",
                            settings)));
                }
            }
            if (!present) {
                return Tasks.forException(new ApiException(new Status(
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, "no location provider for the request")));
            }
        }
        return Tasks.forResult(new LocationSettingsResponse());
    }
}
