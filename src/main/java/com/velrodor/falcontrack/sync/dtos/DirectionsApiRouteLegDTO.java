/*
 * Data object for one leg of a route, holding distance and duration as text and value pairs, start
 * and end addresses and coordinates, and the list of steps that make up the leg.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

public class DirectionsApiRouteLegDTO extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.dtos.DirectionsApiRouteLegDTO";
    private static final long serialVersionUID = 1L;

    /**
     * Distance and duration both reuse DirectionsApiTextValueDTO, which holds a string next to a
     * long value.
     */
    public DirectionsApiTextValueDTO distance;
    public DirectionsApiTextValueDTO duration;
    public String end_address;
    public DirectionsApiLatLngDTO end_location;
    public String start_address;
    public DirectionsApiLatLngDTO start_location;
    public IGenericList<DirectionsApiRouteLegStepDTO> steps;

    public String CRUDOperation = "U";

    @Override
    public String toString() {
        // The output labels use camelCase names such as endAddress instead of the snake_case field
        // names.
        return "DirectionsApiRouteLegDTO{" +
                "distanceDTO=" + distance +
                ", durationDTO=" + duration +
                ", endAddress='" + end_address + '\'' +
                ", endLocation=" + end_location +
                ", startAddress='" + start_address + '\'' +
                ", startLocation=" + start_location +
                ", steps=" + steps +
                '}';
    }
}
