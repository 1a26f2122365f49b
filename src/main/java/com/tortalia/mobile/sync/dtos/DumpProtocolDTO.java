/*
 * Holds a data string, the API endpoint it belongs to and a retry count. It has fields only, and
 * CRUDOperation defaults to "U".
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.io.DataObject;

@SuppressWarnings(value = {"unchecked"})
public class DumpProtocolDTO extends DataObject {

    private static final String TAG = "DumpProtocolDTO";
    public static final String CLASS_NAME = DumpProtocolDTO.class.getName();
    private static final long serialVersionUID = 1L;

    public String data;
    public int no_of_retries;
    public String api_end_point;
    public String CRUDOperation = "U";
}
