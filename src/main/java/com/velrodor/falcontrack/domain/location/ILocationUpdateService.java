package com.velrodor.falcontrack.domain.location;

import com.velrodor.messenger.sync.dtos.LocationDTO;

/**
 * LocationTracker registers itself with setLocationUpdateListener before it calls start. Its stop
 * calls onControllerDestroy. updateFrequencyInterval receives the sharing frequency, or 10000 ms
 * when single fetch is on.
 */
public interface ILocationUpdateService {

    /**
     * Start listening for location updates.
     */
    void onControllerStart();

    /**
     * Stop listening for location updates.
     */
    void onControllerStop();

    /**
     * Called when controller is resumed
     */
    void onControllerResume();

    /**
     * Called when controller is paused or put in background mode.
     */
    void onControllerPause();

    /**
     * Called when controller is about to be destroyed;
     */
    void onControllerDestroy();

    /**
     * Returns whether it is currently listening or not.
     *
     * @return
     */
    boolean isListening();

    /**
     * Register a callback listener for location updates.
     *
     * @param listener
     */
    void setLocationUpdateListener(ILocationUpdateListener listener);

    /**
     * Updates the interval at which location updates are requested.
     *
     * @param interval, in milliseconds
     */
    void updateFrequencyInterval(long interval);

    /**
     * Returns the current location.
     *
     * @return location DTO or null, if not returned from the GPS module yet.
     */
    LocationDTO getCurrentLocation();

    /**
     * Called when the GPS fails to deliver good quality locations for a while.
     */
    void fixAGPS();

    /**
     * When this flag is enabled, the UI for prompting and enabling location settings may
     * be displayed if settings are not already turned on.
     *
     * @param enable
     */
    void enablePromptingLocationSettings(boolean enable);

}
