/*
 * Data object pairing a text string with a long value, used for distances and durations on legs
 * and steps.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.io.DataObject;

public class DirectionsApiTextValueDTO extends DataObject {
    public static final String TAG = "DirectionsApiTextValueDTO";
    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.dtos.DirectionsApiTextValueDTO";
    private static final long serialVersionUID = 1L;

    public String text;
    /**
     * Because this is a primitive long, it is 0 on a new instance rather than null.
     */
    public long value;

    public String CRUDOperation = "U";

    @Override
    public String toString() {
        return "DirectionsApiTextValueDTO{" +
                "text='" + text + '\'' +
                ", value=" + value +
                '}';
    }
}
