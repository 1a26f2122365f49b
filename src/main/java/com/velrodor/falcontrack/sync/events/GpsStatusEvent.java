package com.velrodor.falcontrack.sync.events;

import com.tortalia.core.io.DataObject;

/**
 * A GPS engine event (android.location.GpsStatus.GPS_EVENT_*), with the time to first fix.
 */
public class GpsStatusEvent extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.events.GpsStatusEvent";

    public int event;
    public int timeToFirstFix;

    public GpsStatusEvent(int event, int timeToFirstFix) {
        this.event = event;
        this.timeToFirstFix = timeToFirstFix;
    }
}
