/*
 * Data object for a route's bounding box, given by two corner coordinates that are each a
 * DirectionsApiLatLngDTO and may be null.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.io.DataObject;

public class DirectionsApiRouteBoundsDTO extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.dtos.DirectionsApiRouteBoundsDTO";
    private static final long serialVersionUID = 1L;

    public DirectionsApiLatLngDTO northeast;
    public DirectionsApiLatLngDTO southwest;

    public String CRUDOperation = "U";

    @Override
    public String toString() {
        // Each corner is printed through the coordinate object's own toString, so the nested
        // values appear inline.
        return "Bound{" +
                "northEast=" + northeast +
                ",, southWest=" + southwest +
                '}';
    }
}
