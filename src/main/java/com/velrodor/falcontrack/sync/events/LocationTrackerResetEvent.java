package com.velrodor.falcontrack.sync.events;

import com.tortalia.core.io.DataObject;

/**
 * Carries no payload; the event type alone signals that the location tracker was reset.
 */
public class LocationTrackerResetEvent extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.events.LocationTrackerResetEvent";

}
