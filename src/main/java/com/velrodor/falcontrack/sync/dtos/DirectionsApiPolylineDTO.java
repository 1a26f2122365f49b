/*
 * Data object wrapping a single points string for a polyline, which routes hold as
 * overview_polyLine and steps hold as polyline.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.io.DataObject;

public class DirectionsApiPolylineDTO extends DataObject {
    public static final String TAG = "DirectionsApiPolylineDTO";
    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.dtos.DirectionsApiPolylineDTO";
    private static final long serialVersionUID = 1L;

    public String points;

    public String CRUDOperation = "U";

    @Override
    public String toString() {
        // A null points value prints as null inside the quotes.
        return "DirectionsApiPolylineDTO{" +
                "points='" + points + '\'' +
                '}';
    }
}
