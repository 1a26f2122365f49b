/*
 * Judges GPS health from successive fixes and records periods spent idle. isHalfCookedLocation
 * classifies each fix and keeps three pieces of state: an outage start time, an AGPS window start
 * time and a count of good fixes. From these it publishes GpsMalfunctioningEvent on the event bus
 * and answers isGpsBuggy and isAGPSDownloadRequired. onIdleState and onValidLocationUpdate open,
 * extend and close idle periods kept in a list, which isMoving and getMostRecentIdleTime read.
 * Times come from the platform clock, and -1 marks a start time that is not set.
 */
package com.velrodor.falcontrack.domain.location;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.location.ILocationApi;
import com.velrodor.falcontrack.sync.events.GpsMalfunctioningEvent;
import com.velrodor.messenger.sync.dtos.LocationDTO;

public class LocationChangeAnalyser {

    /**
     * Jump threshold: a fix farther than this from the previous one, as measured by the location
     * API's distanceBetween, counts as half cooked.
     */
    public static final int MAX_DISTANCE_TO_INCLUDE_AS_GOOD_LOCATION = 1600;
    public static final int _1MINUTE = 60 * 1000;
    /**
     * Once an AGPS window is older than this (three minutes), isAGPSDownloadRequired turns true.
     */
    public static final int GPS_BUGGY_TOLERANCE_TIME = _1MINUTE * 3;
    public static final int MIN_GOOD_LOCATIONS_TO_IGNORE_AGPS_RESET = 3;/*Min of three good locations ignores AGPS clear resets.*/
    /**
     * Start of the current run of bad fixes, or -1 when the latest fix was good.
     */
    private long gpsMalfunctionStartTime = -1;
    /**
     * Start of the window that can lead to an AGPS download; unlike the outage start, it can
     * outlive a good fix.
     */
    private long agpsResetStartTime = -1;
    /**
     * Good fixes seen since the last outage began; it decides whether a new outage opens a fresh
     * AGPS window.
     */
    private int goodLocationCount;
    private IMobilePlatformFactory platformFactory;
    /**
     * Idle period in progress, or null while moving; while set it is also the last element of
     * idleStates.
     */
    private IdleStateInfo idleState;
    private IGenericList<IdleStateInfo> idleStates;
    private ILocationApi locationApi;

    public LocationChangeAnalyser() {
        platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        idleStates = platformFactory.newList();
        locationApi = platformFactory.getLocationApi();
    }

    /**
     * The first call after moving opens a period whose start and end are both this fix; later
     * calls only move the end, so the list gains one entry per idle period.
     */
    public void onIdleState(LocationDTO newLocationDTO) {
        if (idleState == null) {
            idleState = new IdleStateInfo();
            idleState.mFromLocation = newLocationDTO;
            idleState.mToLocation = newLocationDTO;
            idleStates.add(idleState);
            return;
        }
        idleState.mToLocation = newLocationDTO;
    }

    /**
     * Only a positive speed ends the idle period; a zero-speed fix leaves it open, and the closed
     * period stays in idleStates.
     */
    public void onValidLocationUpdate(LocationDTO locationDTO) {
        if (locationDTO.speed > 0) {
            idleState = null;
        }
    }

    /**
     * True until the first idle fix, and again after any fix with positive speed.
     */
    public boolean isMoving() {
        return idleState == null;
    }

    /**
     * Returns the locationTime of the latest idle period's end fix, which keeps advancing while
     * the device stays idle, or 0 if no period has been recorded.
     */
    public long getMostRecentIdleTime() {
        if (idleStates.size() > 0) {
            IdleStateInfo mostRecentIdleState = idleStates.get(idleStates.size() - 1);
            return mostRecentIdleState.mToLocation.locationTime;
        }
        return 0;
    }

    /**
     * A fix is half cooked when it is null, when its bearing, altitude and speed are all zero, or
     * when it lies over 1600 from a non-null previous fix; a null fix short-circuits before the
     * distance call. Example: a bad fix at 0 s sets both the outage and AGPS starts to 0; another
     * bad fix at 65 s publishes a malfunction event; a good fix at 70 s clears the outage and
     * publishes recovery but leaves the AGPS window at 0, so isAGPSDownloadRequired turns true
     * after 180 s.
     */
    public boolean isHalfCookedLocation(LocationDTO prevLocationDTO,
                                        LocationDTO latestLocationDTO) {
        /*Check for basic malfunctions. If any is true, location is not good.*/
        boolean isHalfcookedLocation = (latestLocationDTO == null
                || latestLocationDTO.bearing == 0
                && latestLocationDTO.altitude == 0
                && latestLocationDTO.speed == 0)
                || (prevLocationDTO != null
                && locationApi.distanceBetween(prevLocationDTO, latestLocationDTO)
                > MAX_DISTANCE_TO_INCLUDE_AS_GOOD_LOCATION);

        if (isHalfcookedLocation) {
                /*GPS location is non-optimal. Check if condition met
                 * and alert the GPS service that GPS is buggy.
                 * */
            if (gpsMalfunctionStartTime == -1) {
                // First bad fix of an outage; later bad fixes keep this start time.
                gpsMalfunctionStartTime = currentTimeMillis();
                // A new AGPS window opens only if none is pending or at least three good fixes
                // came since the last outage; otherwise the older window and its earlier start are
                // kept, so brief recoveries do not restart the three-minute clock.
                if (agpsResetStartTime == -1 || goodLocationCount
                        >= MIN_GOOD_LOCATIONS_TO_IGNORE_AGPS_RESET) {
                    agpsResetStartTime = gpsMalfunctionStartTime;
                }
                // Restarts the good-fix count so that it covers only fixes after this outage
                // began.
                goodLocationCount = 0;
            } else if (currentTimeMillis() - gpsMalfunctionStartTime >= _1MINUTE) {
                /*GPS location non-optimal for at least a minute.*/
                platformFactory.getEventBus().publish(new GpsMalfunctioningEvent(true));
            }
        } else {
            /*latest location seems to be good, so notify GPS service of good health.*/
            // Every good fix counts, so the count holds the good fixes since the last outage began.
            ++goodLocationCount;
            // Only a good fix that ends an outage changes the timers.
            if (gpsMalfunctionStartTime > -1) {
                // An outage lasting a minute or more may already have been reported, so recovery
                // is published; the AGPS window stays pending.
                if (currentTimeMillis() - gpsMalfunctionStartTime >= _1MINUTE) {
                    gpsMalfunctionStartTime = -1;
                    platformFactory.getEventBus().publish(new GpsMalfunctioningEvent(false));
                } else {
                    // An outage shorter than a minute ends without any event.
                    gpsMalfunctionStartTime = -1;
                    // The AGPS window is dropped if it began under a minute ago (for example, bad
                    // at 0 s and good at 20 s) or if three or more good fixes have built up;
                    // otherwise it stays pending.
                    if (currentTimeMillis() - agpsResetStartTime < _1MINUTE ||
                            goodLocationCount
                                    >= MIN_GOOD_LOCATIONS_TO_IGNORE_AGPS_RESET) {
                        agpsResetStartTime = -1;
                    }
                }
            }
        }
        return isHalfcookedLocation;
    }

    /**
     * Time comes from the platform date-time, so every interval in this class follows that clock.
     */
    private long currentTimeMillis()
    {
        return platformFactory.newDateTime().getTimeInMilliseconds();
    }

    /**
     * True once the current outage has lasted more than one minute; the first good fix makes it
     * false.
     */
    public boolean isGpsBuggy() {
        return gpsMalfunctionStartTime > -1
                && currentTimeMillis() - gpsMalfunctionStartTime > _1MINUTE;
    }

    /**
     * True when an AGPS window has been pending for over three minutes; for example, a window
     * opened at 0 s reports true from 180 001 ms until resetAgpsFlags or a qualifying good fix
     * clears it.
     */
    public boolean isAGPSDownloadRequired() {
        return agpsResetStartTime > -1
                && currentTimeMillis() - agpsResetStartTime
                > GPS_BUGGY_TOLERANCE_TIME;
    }

    /**
     * Clears only the AGPS window, so each window leads to a single download request; outage
     * tracking carries on.
     */
    public void resetAgpsFlags() {
        agpsResetStartTime = -1;
    }

    /**
     * Clears the good-fix count, both start times and the idle history.
     */
    public void reset() {
        goodLocationCount = 0;
        gpsMalfunctionStartTime = -1;
        agpsResetStartTime = -1;
        idleStates.clear();
    }
}
