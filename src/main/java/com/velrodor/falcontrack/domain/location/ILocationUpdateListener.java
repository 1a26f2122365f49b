package com.velrodor.falcontrack.domain.location;

import com.velrodor.messenger.sync.dtos.LocationDTO;

/**
 * Returning previousLocation unchanged drops currentLocation, so the next fix is still compared
 * against the last accepted one.
 */
public interface ILocationUpdateListener {

    /**
     * This will be called each time a new location is received.
     *
     * @param previousLocation
     * @param currentLocation
     * @return the location to be treated as the previous one for the next update
     */
    LocationDTO onLocationUpdate(LocationDTO previousLocation, LocationDTO currentLocation);

    /**
     * Called when location tracking started.
     */
    void onStartedListeningUpdates();

    /**
     * Called when location tracking stopped.
     */
    void onStoppedListeningUpdates();
}
