/*
 * Groups DumpProtocolDTO entries with a target url. Unlike the other list carriers in this
 * package, it keeps them in a java.util.ArrayList instead of an IGenericList.
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.io.DataObject;

import java.util.ArrayList;

@SuppressWarnings(value = {"unchecked"})
public class DumpProtocolListSyncOutDTO extends DataObject {

    private static final String TAG = "DumpProtocolListSyncOutDTO";
    public String CRUDOperation = "U";

    public final static String CLASS_NAME = DumpProtocolListSyncOutDTO.class.getName();

    private static final long serialVersionUID = 1L;

    public String url;
    public ArrayList<DumpProtocolDTO> protocol_list;
}
