/*
 * Data object for one geocoded waypoint, holding a status string, a place id and a list of type
 * strings, with a toString for logging.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

public class DirectionsApiGeoCodedWayPointsDTO extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.dtos.DirectionsApiGeoCodedWayPointsDTO";
    private static final long serialVersionUID = 1L;

    public String geocoder_status;
    public String place_id;
    public IGenericList<String> types;

    public String CRUDOperation = "U";

    @Override
    public String toString() {
        // Null fields print as null, and the types list is rendered by its own toString.
        return "DirectionsApiGeoCodedWayPointsDTO{" +
                "geocoder_status='" + geocoder_status + '\'' +
                ", place_id='" + place_id + '\'' +
                ", types=" + types +
                '}';
    }
}
