/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services location, which
 * needs the Google Play services app): hands on to android.location.LocationManager. The last location is the
 * newest last-known fix of the enabled providers; updates come from the providers that the request asks for
 * (see LocationRequest), each fix as its own LocationResult, on the given looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Play services, which delivers fixes from its fused provider, this client asks the
 * platform LocationManager for each provider the request names; the last location is whichever
 * enabled provider's fix is newest.
 */
public class FusedLocationProviderClient {
    private final LocationManager manager;
    private final Map<LocationCallback, List<LocationListener>> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return Tasks.forResult(newest);
    }

    /** A callback asked for again replaces its former request. */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        final List<String> providers = new ArrayList<>();
        for (String provider : request.providers()) {
            if (manager.getAllProviders().contains(provider)) {
                providers.add(provider);
            }
        }
        List<LocationListener> registered = new ArrayList<>();
        for (String provider : providers) {
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }

                @Override
                public void onProviderEnabled(String provider) {
                    callback.onLocationAvailability(availability(providers));
                }

                @Override
                public void onProviderDisabled(String provider) {
                    callback.onLocationAvailability(availability(providers));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };
            // The request's fastestInterval is never passed on, so fixes are not capped to it as
            // Play services caps them; each provider gets the same interval and no minimum
            // distance.
            manager.requestLocationUpdates(provider, request.interval, 0f, listener, looper);
            registered.add(listener);
        }
        listeners.put(callback, registered);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> registered = listeners.remove(callback);
        if (registered != null) {
            for (LocationListener listener : registered) {
                manager.removeUpdates(listener);
            }
        }
        return Tasks.forResult(null);
    }

    private LocationAvailability availability(List<String> providers) {
        for (String provider : providers) {
            if (manager.isProviderEnabled(provider)) {
                return new LocationAvailability(true);
            }
        }
        return new LocationAvailability(false);
    }
}
