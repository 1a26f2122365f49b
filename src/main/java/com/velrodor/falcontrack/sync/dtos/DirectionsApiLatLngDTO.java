/*
 * Data object holding one coordinate pair as two strings, which are kept as text rather than
 * parsed into numbers.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.io.DataObject;

public class DirectionsApiLatLngDTO extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.dtos.DirectionsApiLatLngDTO";
    private static final long serialVersionUID = 1L;

    public String lat;
    public String lng;

    public String CRUDOperation = "U";

    @Override
    public String toString() {
        // The output labels the fields latitude and longitude, not lat and lng.
        return "DirectionsApiLatLngDTO{" +
                "latitude=" + lat +
                ", longitude=" + lng +
                '}';
    }
}
