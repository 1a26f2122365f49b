/*
 * Top-level data object for a directions reply, holding the geocoded waypoints, the routes found
 * and a status string; routes nest legs, and legs nest steps, all as IGenericList fields.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

public class DirectionsApiSyncInDTO extends DataObject {
    public static final String TAG = "DirectionsApiSyncInDTO";
    /**
     * This value is read from the class itself, so it stays correct if the class is renamed or
     * moved, unlike the written-out literals in the sibling classes.
     */
    public static final String CLASS_NAME = DirectionsApiSyncInDTO.class.getName();
    private static final long serialVersionUID = 1L;

    public IGenericList<DirectionsApiGeoCodedWayPointsDTO> geocoded_waypoints;
    public IGenericList<DirectionsApiRouteDTO> routes;
    public String status;

    public String CRUDOperation = "U";

    @Override
    public String toString() {
        return "DirectionsApiSyncInDTO{" +
                "geocoded_waypoints=" + geocoded_waypoints +
                ", routes=" + routes +
                ", status='" + status + '\'' +
                '}';
    }
}
