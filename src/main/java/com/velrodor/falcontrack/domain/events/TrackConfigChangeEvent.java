/*
 * Holds no fields; only its type and class name constant distinguish it.
 */
package com.velrodor.falcontrack.domain.events;

import com.tortalia.core.io.DataObject;

public class TrackConfigChangeEvent extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.falcontrack.domain.events.TrackConfigChangeEvent";

}
