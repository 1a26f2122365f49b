/*
 * Data object for one step within a leg, the innermost level of the route nesting, holding
 * distance, duration, start and end coordinates, instruction text, travel mode, maneuver and the
 * step's own polyline.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.io.DataObject;

public class DirectionsApiRouteLegStepDTO extends DataObject {
    public static final String TAG = "DirectionsApiRouteLegStepDTO";
    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.dtos.DirectionsApiRouteLegStepDTO";
    private static final long serialVersionUID = 1L;

    public DirectionsApiTextValueDTO distance;
    public DirectionsApiTextValueDTO duration;
    public DirectionsApiLatLngDTO end_location;
    public DirectionsApiLatLngDTO start_location;
    public String html_instructions;
    public String travel_mode;
    public String maneuver;
    public DirectionsApiPolylineDTO polyline;

    public String CRUDOperation = "U";

    @Override
    public String toString() {
        // The polyline is printed under the label points, and every nested object uses its own
        // toString, so one step prints as a single line of nested braces.
        return "DirectionsApiRouteLegStepDTO{" +
                "distanceDTO=" + distance +
                ", durationDTO=" + duration +
                ", endLocation=" + end_location +
                ", startLocation=" + start_location +
                ", htmlInstructions='" + html_instructions + '\'' +
                ", travelMode='" + travel_mode + '\'' +
                ", maneuver='" + maneuver + '\'' +
                ", points=" + polyline +
                '}';
    }
}
