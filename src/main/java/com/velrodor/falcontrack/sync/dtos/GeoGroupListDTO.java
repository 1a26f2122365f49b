/*
 * Wraps a list of GroupDTO records with a last_synced_datetime value as one batch of groups; it
 * holds data only.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

public class GeoGroupListDTO extends DataObject {

    public static final String TAG = GeoGroupListDTO.class.getSimpleName();
    public static final String CLASS_NAME = GeoGroupListDTO.class.getName();
    private static final long serialVersionUID = 1L;

    public String CRUDOperation = "U";

    public IGenericList<GroupDTO> geo_group_list;
    public long last_synced_datetime;
}
