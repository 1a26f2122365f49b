/*
 * Field-less DataObject that implements IEvent, so it can be posted as an event; only its type
 * carries meaning.
 */
package com.velrodor.falcontrack.domain.geofence;

import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.io.DataObject;

public class FollowingGeoGroupLoadingFailedEvent extends DataObject implements IEvent {
    public static final String CLASS_NAME = "com.velrodor.falcontrack.domain.geofence.FollowingGeoGroupLoadingFailedEvent";
}
