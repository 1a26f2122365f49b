/*
 * Carries the parameters for a static map: an entity name, a string of location points, zoom
 * level, width and height, a center latitude and longitude, and a radius.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.io.DataObject;

public class StaticMapOutDTO extends DataObject {

    private static final String TAG = StaticMapOutDTO.class.getSimpleName();
    private static final long serialVersionUID = 1L;
    public static final String CLASS_NAME = StaticMapOutDTO.class.getName();

    public String CRUDOperation = "U";

    public String entityName;
    public String locationPoints;

    public int zoomLevel;
    public int width;
    public int height;

    public double centerLatitude;
    public double centerLongitude;

    public double radius ;

}
