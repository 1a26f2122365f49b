/*
 * Carries a static map image as raw bytes in mapRawData; the public array is held by reference, so
 * anyone holding it shares the same bytes.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.io.DataObject;

public class StaticMapDTO extends DataObject {

    private static final String TAG = StaticMapDTO.class.getSimpleName();
    private static final long serialVersionUID = 1L;
    public static final String CLASS_NAME = StaticMapDTO.class.getName();

    public String CRUDOperation = "U";

    public byte[] mapRawData;

}
