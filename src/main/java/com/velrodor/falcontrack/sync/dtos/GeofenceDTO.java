package com.velrodor.falcontrack.sync.dtos;

import com.velrodor.falcontrack.domain.location.geofence.VanilaGeofence;

/**
 * Extends VanilaGeofence with an int visitedCount and has no behaviour of its own.
 */
public class GeofenceDTO extends VanilaGeofence {
    public static final String TAG = GeofenceDTO.class.getSimpleName();
    public static final String CLASS_NAME = GeofenceDTO.class.getName();
    private static final long serialVersionUID = 1L;

    public int visitedCount;
}
