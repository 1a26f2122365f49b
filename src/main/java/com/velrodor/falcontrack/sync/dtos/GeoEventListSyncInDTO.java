/*
 * Wraps a batch of geo events together with a last_synced_datetime value; it holds data only and
 * has no behaviour of its own.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

public class GeoEventListSyncInDTO extends DataObject {
    private static final String TAG = GeoEventListSyncInDTO.class.getSimpleName();
    public static final String CLASS_NAME = GeoEventListSyncInDTO.class.getName();
    private static final long serialVersionUID = 1L;
    public String CRUDOperation = "U";
    public IGenericList<GeoEventDTO> geo_event_list;
    public long last_synced_datetime;
}
