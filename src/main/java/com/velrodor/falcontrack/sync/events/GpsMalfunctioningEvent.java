package com.velrodor.falcontrack.sync.events;

import com.tortalia.core.io.DataObject;

/**
 * Whether the location fixes look wrong (or right again).
 */
public class GpsMalfunctioningEvent extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.events.GpsMalfunctioningEvent";

    public boolean isMalfunctioning;

    public GpsMalfunctioningEvent(boolean isMalfunctioning) {
        this.isMalfunctioning = isMalfunctioning;
    }
}
