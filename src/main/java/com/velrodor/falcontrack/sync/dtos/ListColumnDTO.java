/*
 * Holds one row of a list stored column-wise: a foreign_key_uuid, a list_column_id saying which
 * list the row belongs to, and the row's value; GroupDTO builds these with ids 1 and 2.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.ICloneableObject;

public class ListColumnDTO extends DataObject implements ICloneableObject {
    public static final String TAG = ListColumnDTO.class.getSimpleName();
    public static final String CLASS_NAME = ListColumnDTO.class.getName();
    private static final long serialVersionUID = 1L;
    public String CRUDOperation = "U";

    public String foreign_key_uuid;

    public int    list_column_id;
    public String list_column_value;


    /**
     * Copying the fields is enough, since they are an int and immutable Strings.
     */
    @Override
    public ICloneableObject deepClone() {

        ListColumnDTO listColumnDTO = new ListColumnDTO();

        listColumnDTO.foreign_key_uuid = this.foreign_key_uuid;
        listColumnDTO.list_column_id = this.list_column_id;
        listColumnDTO.list_column_value = this.list_column_value;

        return listColumnDTO;
    }
}
