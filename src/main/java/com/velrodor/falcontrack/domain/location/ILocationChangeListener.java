package com.velrodor.falcontrack.domain.location;

import com.velrodor.messenger.sync.dtos.LocationDTO;

/**
 * Receives fixes that LocationTracker accepted. The first accepted fix goes only to
 * onVeryFirstLocationUpdate, and every later one only to onLocationUpdate.
 */
public interface ILocationChangeListener {

    /**
     * This will be called each time location is verified and considered a valid update.
     *
     * @param locationDTO
     */
    void onLocationUpdate(LocationDTO locationDTO);

    /**
     * This will be called each time location is verified and considered a valid update, at very first time.
     *
     * @param locationDTO
     */
    void onVeryFirstLocationUpdate(LocationDTO locationDTO);

    /**
     * Called when location tracking started.
     */
    void onStartedListeningUpdates();

    /**
     * Called when location tracking stopped.
     */
    void onStoppedListeningUpdates();
}
