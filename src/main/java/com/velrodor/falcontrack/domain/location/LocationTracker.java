/*
 * Filters raw fixes from an ILocationUpdateService into accepted locations. The service passes
 * onLocationUpdate the last accepted fix and the new one. A rejected fix returns the previous one,
 * so the baseline stays put. An accepted fix is tagged, run through geofence detection and the
 * sharing end criteria, queued, and sent to followers when a sync adapter exists.
 * ILocationChangeListeners hear about accepted fixes and about listening starting and stopping.
 * initWith must run before start and the other calls that use the service; stop resets the
 * analyser and publishes LocationTrackerResetEvent.
 */
package com.velrodor.falcontrack.domain.location;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.location.ILocationApi;
import com.velrodor.falcontrack.domain.location.geofence.GeoDetectionManager;
import com.velrodor.falcontrack.domain.subscriptions.FTUserModel;
import com.velrodor.falcontrack.domain.track.TrackMessageModel;
import com.velrodor.falcontrack.sync.dtos.LocationSharingConfigDTO;
import com.velrodor.falcontrack.sync.dtos.TripDTO;
import com.velrodor.falcontrack.sync.events.LocationTrackerResetEvent;
import com.velrodor.messenger.domain.DomainMessageTypes;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.LocationDTO;

public class LocationTracker implements ILocationUpdateListener {
    /**
     * When updateInterval equals this value, onLocationUpdate ignores every fix.
     */
    public static final int TRACKING_OFF = -1;
    private IMobilePlatformFactory platformFactory;
    private static LocationTracker instance = new LocationTracker();
    private ILocationUpdateService locationUpdateService;
    private IGenericList<ILocationChangeListener> changeListeners;
    /**
     * Minimum gap in milliseconds between accepted fixes; it is taken from the sharing frequency
     * and also passed to the service.
     */
    private long updateInterval;
    private ILocationApi locationApi;
    /**
     * Accepted fixes not yet handed to TrackMessageModel; each accepted fix is added here, and the
     * list is emptied after each send.
     */
    private IGenericList<LocationDTO> pendingLocations;
    /**
     * When positive, fixes whose accuracy is at or above this value are rejected.
     */
    private int maxAccuracy;
    /**
     * A fix nearer than this to the previous one is rejected only if its speed and bearing are
     * also unchanged.
     */
    private int minDistance;
    /**
     * When set, its trip_uuid is stamped on each accepted fix as entity_uuid; start clears it.
     */
    private TripDTO activeTrip;
    /**
     * Progress marker: 0 initial, 1 configuration loaded, 2 start requested, 3 listening, 4
     * listening stopped.
     */
    private int trackingState;
    private boolean enabled = true;

    private LocationChangeAnalyser changeAnalyser;

    private LocationTracker() {
        platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        locationApi = platformFactory.getLocationApi();
        pendingLocations = platformFactory.newList();
        changeAnalyser = new LocationChangeAnalyser();
        // Iterated over a snapshot: a listener may remove itself while it is told of a fix.
        changeListeners = platformFactory.newSynchronizedList(platformFactory.<ILocationChangeListener>newList());
        trackingState = 0;
        // No service is attached yet during construction, so this call returns early and
        // trackingState stays 0; start loads the interval later.
        loadTrackingConfiguration();
        DomainMessageTypes.config();
    }

    public static LocationTracker getInstance() {
        return instance;
    }

    /**
     * Attaches the service and registers this tracker as its listener; this must come before
     * start, getCurrentLocation, isListeningUpdates and enablePromptingLocationSettings, which all
     * use the service directly.
     */
    public void initWith(ILocationUpdateService locationService) {
        this.locationUpdateService = locationService;
        locationUpdateService.setLocationUpdateListener(this);
    }

    public void enablePromptingLocationSettings(boolean enable) {
        locationUpdateService.enablePromptingLocationSettings(enable);
    }

    /**
     * Reads the sharing frequency from the user model, and single-fetch mode forces a 10 000 ms
     * interval; a frequency of -1 equals TRACKING_OFF and makes later fixes be ignored. Nothing
     * changes while no service is attached.
     */
    public void loadTrackingConfiguration() {
        if (locationUpdateService == null) {
            return;
        }
        trackingState = 1;
        FTUserModel userModel = ((FTUserModel) MessengerFactory.getInstance().getUserModel());
        LocationSharingConfigDTO locationSharingConfigDTO
                = userModel.getLocationSharingConfiguration();
        updateInterval = locationSharingConfigDTO.frequency.mFrequencyValue;
        if (locationSharingConfigDTO.frequency.singleFetchOn) {
            updateInterval = 10000;
        }
        locationUpdateService.updateFrequencyInterval(updateInterval);
    }

    /**
     * Each listener is registered at most once, as judged by contains.
     */
    public void addLocationChangeListener(ILocationChangeListener changeListener) {
        if(!changeListeners.contains(changeListener)) {
            changeListeners.add(changeListener);
        }
    }

    public void removeLocationChangeListener(ILocationChangeListener changeListener) {
        changeListeners.remove(changeListener);
    }

    public ILocationUpdateService getLocationUpdateService() {
        return locationUpdateService;
    }

    /**
     * Re-registers this tracker with the service and clears the active trip. A service that is
     * already listening with a loaded interval is started directly; otherwise the configuration is
     * loaded and pushed to the service without a start call. onControllerResume runs in both
     * cases.
     */
    public void start() {
        if(enabled) {
            trackingState = 2;
            activeTrip = null;
            locationUpdateService.setLocationUpdateListener(this);
            if (locationUpdateService.isListening()) {
                trackingState = 3;
            }
            if (updateInterval != 0 && locationUpdateService.isListening())
                locationUpdateService.onControllerStart();
            else
                loadTrackingConfiguration();
            locationUpdateService.onControllerResume();
        }
    }

    /**
     * Identical to onDestroy.
     */
    public void stop() {
        onDestroy();
    }

    public boolean isListeningUpdates() {
        return locationUpdateService.isListening();
    }

    public void onSyncAdapterAvailable() {
        /* The sync adapter is ready, so send any locations queued in the meantime. */
        sendPendingLocations();
    }

    /**
     * Null entries in the listener list are skipped, here and in the other notification loops.
     */
    @Override
    public void onStartedListeningUpdates() {
        trackingState = 3;
        for (ILocationChangeListener changeListener : changeListeners) {
            if(changeListener != null) {
                changeListener.onStartedListeningUpdates();
            }
        }
    }

    @Override
    public void onStoppedListeningUpdates() {
        trackingState = 4;
        for (ILocationChangeListener changeListener : changeListeners) {
            if(changeListener != null) {
                changeListener.onStoppedListeningUpdates();
            }
        }
    }

    /**
     * Returning prevLocationDTO rejects the fix: the service keeps the old baseline, so the next
     * duration and distance are measured from the last accepted fix.
     */
    @Override
    public LocationDTO onLocationUpdate(LocationDTO prevLocationDTO, LocationDTO latestLocationDTO) {

        if (updateInterval == TRACKING_OFF)
            return prevLocationDTO;
    /* Check if current location is half cooked or not.
     * If GPS is not able to supply good quality location for 1 min,
     * then it means GPS is faulty somehow, and the analyser reports
     * this problem by publishing an event.
     * Reset monitor flag once location is not half cooked.
     */
        if (changeAnalyser != null &&
                changeAnalyser.isHalfCookedLocation(prevLocationDTO, latestLocationDTO) &&
                platformFactory.getBuildInfo().isDebugBuild()) {
            // The analyser call in the condition runs on every build, and only this message
            // depends on the debug flag; it also runs before the null check, so a null fix counts
            // as bad.
            System.out.println("Half cooked location..");
        }

        // Resetting the flag right after fixAGPS limits each AGPS window to one request; the
        // analyser opens a new window on a later outage.
        if (changeAnalyser != null && changeAnalyser.isAGPSDownloadRequired()) {
            locationUpdateService.fixAGPS();
            changeAnalyser.resetAgpsFlags();
        }

        // A null fix is dropped only after the analyser has counted it as bad.
        if (latestLocationDTO == null)
            return prevLocationDTO;

        // Example with maxAccuracy 50: a fix with accuracy 50 is rejected, and one with 49 passes.
        if (maxAccuracy > 0) {
            if (latestLocationDTO.accuracy >= maxAccuracy) {
                return prevLocationDTO;
            }
        }

        double meters = 0.0;
        if (prevLocationDTO != null) {
            // Example with a 10 000 ms interval: a fix 10 000 ms after the last accepted one is
            // dropped, and one 10 001 ms after passes. Because rejected fixes keep the baseline, a
            // run of quick fixes cannot slip past this check.
            long duration = latestLocationDTO.locationTime - prevLocationDTO.locationTime;
            if (duration <= updateInterval) {
                /* Too soon since the previous location. */
                return prevLocationDTO;
            }

            meters = locationApi.distanceBetween(prevLocationDTO, latestLocationDTO);

            // A small move is still accepted if speed or bearing changed.
            if (meters < minDistance && prevLocationDTO.speed == latestLocationDTO.speed &&
                    prevLocationDTO.bearing == latestLocationDTO.bearing) {
                return prevLocationDTO;
            }
            // Listeners get the fix before distance, systemTime and the ids are filled in below.
            for (ILocationChangeListener changeListener : changeListeners) {
                if(changeListener != null) {
                    changeListener.onLocationUpdate(latestLocationDTO);
                }
            }
        }
        else {
            // With no baseline, the first fix goes to onVeryFirstLocationUpdate, skips the
            // interval and distance checks, and keeps a distance of 0.
            for (ILocationChangeListener changeListener : changeListeners) {
                if (changeListener != null) {
                    changeListener.onVeryFirstLocationUpdate(latestLocationDTO);
                }
            }
        }

        latestLocationDTO.distance = meters;

        // systemTime is the device time of acceptance, which the sharing deadline check compares
        // against.
        latestLocationDTO.systemTime = platformFactory.newDateTime().getTimeInMilliseconds();
        // Each accepted fix gets a fresh random id.
        latestLocationDTO.location_uuid = platformFactory.getUUIDGenerator().getRandomUUID();
        if (activeTrip != null) {
            latestLocationDTO.entity_uuid = activeTrip.trip_uuid;
        }
        latestLocationDTO.CRUDOperation = "C";
        GeoDetectionManager.getInstance().detectAtSource(latestLocationDTO);

        // When the end criteria are met, the tracker has already been stopped, so the fix is
        // returned as the baseline but neither queued nor sent.
        if (LocationSharingModel.getInstance()
                .checkForEndCriteriaMetAndResetIfMet(latestLocationDTO)) {
            return latestLocationDTO;
        }
        pendingLocations.add(latestLocationDTO);// queued regardless of connectivity so it can be sent later
        // Without a sync adapter the fix stays queued until onSyncAdapterAvailable runs or a later
        // accepted fix finds an adapter.
        if (platformFactory.getSyncAdapter() != null)
        {
            sendPendingLocations();
        }
        return latestLocationDTO;
    }

    public boolean isGpsBuggy() {
        return changeAnalyser != null && changeAnalyser.isGpsBuggy();
    }

    public LocationDTO getCurrentLocation() {
        return locationUpdateService.getCurrentLocation();
    }

    /**
     * Sends the whole queue in one call and then empties it; an empty queue sends nothing.
     */
    private void sendPendingLocations()
    {
        if(pendingLocations == null || pendingLocations.size() == 0)
            return;

        TrackMessageModel.getInstance().fireMqttLocationMessageToFollowers(pendingLocations);
        pendingLocations.clear();
    }

    /**
     * The service is destroyed only if one is attached, but the analyser reset and the event
     * happen regardless; pending fixes and listeners are kept.
     */
    public void onDestroy() {
        if (locationUpdateService != null) {
            locationUpdateService.onControllerDestroy();
        }
        changeAnalyser.reset();
        activeTrip = null;
        platformFactory.getEventBus().publish(new LocationTrackerResetEvent());
    }

}
