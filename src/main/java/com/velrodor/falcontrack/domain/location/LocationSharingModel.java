/*
 * Keeps the user's location-sharing settings and the tracker's on/off state in step. Starting and
 * stopping sharing write the sharingOn flag into the user model's LocationSharingConfigDTO,
 * persist it, and start or stop the LocationTracker singleton. For user actions made while the
 * pub/sub transceiver is connected, they also send a beam event to peers. An end criterion is
 * either a deadline in shareTillTimeInMillis or arrival near shareTillLocation; the tracker checks
 * it on each accepted fix, and meeting it clears the settings and stops tracking.
 */
package com.velrodor.falcontrack.domain.location;

import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.domain.subscriptions.FTPeer2PeerIO;
import com.velrodor.falcontrack.domain.subscriptions.FTUserModel;
import com.velrodor.falcontrack.sync.dtos.LocationSharingConfigDTO;
import com.velrodor.falcontrack.util.LocationUtil;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.LocationDTO;

public class LocationSharingModel {
    private IMobilePlatformFactory platformFactory;

    public static LocationSharingModel getInstance() {
        return instance;
    }

    private static LocationSharingModel instance = new LocationSharingModel();

    private LocationSharingModel() {
        platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
    }

    /**
     * Wipes both end criteria and the sharing flag, then persists them in a single save.
     */
    private static void clearSharingConfiguration() {
        LocationSharingConfigDTO locationSharingConfig = getUserModel()
                .getLocationSharingConfiguration();
        locationSharingConfig.shareTillLocation = null;
        locationSharingConfig.placeLabel = null;
        locationSharingConfig.shareTillTimeInMillis = 0;
        locationSharingConfig.sharingOn = 0;
        getUserModel().saveLocationSharingConfiguration();
    }

    /**
     * The flag is persisted before the tracker starts; when autoTracking is true, or the
     * transceiver is disconnected, peers get no started event.
     */
    public void userStartedTracking(boolean autoTracking) {
        getUserModel()
                .getLocationSharingConfiguration().sharingOn = 1;
        getUserModel().saveLocationSharingConfiguration();
        LocationTracker.getInstance().start();
        if (!autoTracking && platformFactory.getApplication().newOrGetPubSubTransceiver().isConnected()) {
            getPeer2PeerIO().sendUserStartedBeamEvent();
        }
    }

    /**
     * End criteria are checked against the current location before the tracker stops. If they are
     * met, the whole configuration is cleared; otherwise only sharingOn becomes 0 and is saved,
     * keeping the deadline or destination. forced suppresses the stopped event, just as
     * autoTracking suppresses the started one.
     */
    public void userStoppedTracking(boolean forced) {
        LocationDTO location = LocationTracker.getInstance().getCurrentLocation();
        boolean reset = isEndCriteriaMet(location);
        LocationTracker.getInstance().stop();
        getUserModel().getLocationSharingConfiguration().sharingOn = 0;
        if (reset) {
            clearSharingConfiguration();
        } else {
            getUserModel().saveLocationSharingConfiguration();
        }
        if (!forced && platformFactory.getApplication().newOrGetPubSubTransceiver().isConnected()) {
            getPeer2PeerIO().sendUserStoppedBeamEvent();
        }
    }

    /**
     * Called by LocationTracker for each accepted fix. On a match it clears the settings and stops
     * the tracker but sends no peer event, and the cleared flag then blocks auto start.
     */
    public boolean checkForEndCriteriaMetAndResetIfMet(LocationDTO currentLocationDTO) {
        boolean endCriteriaMet = isEndCriteriaMet(currentLocationDTO);
        if (endCriteriaMet) {
            clearSharingConfiguration();
            forceStop();
        }
        return endCriteriaMet;
    }

    /**
     * When a deadline is set, only the time criterion is checked and any destination is ignored.
     * With a deadline of 1000 ms, a fix whose systemTime is 1001 meets it, while one at exactly
     * 1000 does not. Without a deadline, a fix closer than 200 to shareTillLocation, as measured
     * by LocationUtil, meets the criterion. A null fix never meets either.
     */
    private static boolean isEndCriteriaMet(LocationDTO currentLocationDTO) {
        /* Check if end criteria has been met */
        LocationSharingConfigDTO locationSharingConfig = getUserModel()
                .getLocationSharingConfiguration();
        boolean isTimeCriteria
                = locationSharingConfig.shareTillTimeInMillis > 0;
        boolean reset = false;
        if (isTimeCriteria) {
            if (currentLocationDTO != null
                    && (locationSharingConfig.shareTillTimeInMillis
                    - currentLocationDTO.systemTime < 0)) {
                reset = true;
            }
        } else {
            if (locationSharingConfig.shareTillLocation != null
                    && currentLocationDTO != null
                    && LocationUtil.distanceBetween(locationSharingConfig.shareTillLocation,
                    currentLocationDTO) < 200) {
                reset = true;
            }
        }
        return reset;
    }

    /**
     * Tracking should resume when the saved flag says sharing was on and the current location has
     * not already met the end criteria; a null current location counts as not met.
     */
    public boolean isAutoStartApplicable() {
        LocationDTO location = LocationTracker
                .getInstance().getCurrentLocation();
        boolean endCriteriaMet = isEndCriteriaMet(location);
        boolean isTracking
                = getUserModel().getLocationSharingConfiguration()
                .sharingOn == 1;
        boolean autoStart = isTracking && !endCriteriaMet;
        return autoStart;
    }

    /**
     * If fetching or casting the messenger's user model throws, the stack trace is printed and a
     * new FTUserModel is installed and returned instead.
     */
    private static FTUserModel getUserModel() {
        FTUserModel userModel = null;
        try {
            userModel = ((FTUserModel) MessengerFactory.getInstance().getUserModel());
        } catch (Exception ex) {
            ex.printStackTrace();
            MessengerFactory.getInstance().withUserModel(userModel = new FTUserModel());
        }
        return userModel;
    }

    private static FTPeer2PeerIO getPeer2PeerIO() {
        return (FTPeer2PeerIO) MessengerFactory.getInstance().getPeer2PeerIO();
    }

    /**
     * Stops the tracker without touching sharingOn or the saved criteria, and without notifying
     * peers.
     */
    public void forceStop() {
        LocationTracker.getInstance().stop();
    }

}
