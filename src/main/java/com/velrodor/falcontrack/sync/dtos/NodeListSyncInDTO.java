/*
 * Carries a synced list of GeoNodeDTO entries with its last_synced_datetime value, as a DataObject
 * whose CRUDOperation defaults to "U".
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

public class NodeListSyncInDTO extends DataObject {

    private static final String TAG = NodeListSyncInDTO.class.getSimpleName();
    private static final long serialVersionUID = 1L;
    public static final String CLASS_NAME = NodeListSyncInDTO.class.getName();
    public String CRUDOperation = "U";
    public IGenericList<GeoNodeDTO> geo_node_list;
    public long last_synced_datetime;

}
