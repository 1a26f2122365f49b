/*
 * Data object for one route, holding its bounds, legs, an overall polyline, a summary and several
 * string lists, and forming the middle level of the DirectionsApiSyncInDTO, route, leg and step
 * nesting.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

public class DirectionsApiRouteDTO extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.dtos.DirectionsApiRouteDTO";
    private static final long serialVersionUID = 1L;

    public DirectionsApiRouteBoundsDTO bounds;
    public String copyrights;
    /**
     * Each entry is a DirectionsApiRouteLegDTO with its own distance, duration and step list.
     */
    public IGenericList<DirectionsApiRouteLegDTO> legs;
    public DirectionsApiPolylineDTO overview_polyLine;
    public String summary;
    public IGenericList<String> warnings;
    public IGenericList<String> waypoint_order;
    public IGenericList<String> traffic_speed_entry;
    public IGenericList<String> via_waypoint;

    public String CRUDOperation = "U";

    @Override
    public String toString() {
        // Bounds, legs and the polyline print through their own toString methods, so a whole route
        // can come out as one very long line.
        return "DirectionsApiRouteDTO{" +
                "bounds=" + bounds +
                ", copyrights='" + copyrights + '\'' +
                ", legs=" + legs +
                ", overview_polyLine=" + overview_polyLine +
                ", summary='" + summary + '\'' +
                ", warnings=" + warnings +
                ", waypoint_order=" + waypoint_order +
                ", traffic_speed_entry=" + traffic_speed_entry +
                ", via_waypoint=" + via_waypoint +
                '}';
    }
}
