/*
 * Bundles LogSessionDTO entries with a target url and a last_synced_datetime long. It has plain
 * fields and no behaviour of its own.
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

@SuppressWarnings(value = {"unchecked"})
public class LogSessionListSyncOutDTO extends DataObject {

    public static final String TAG = "LogSessionListSyncOutDTO";
    public String CRUDOperation = "U";

    public final static String CLASS_NAME = LogSessionListSyncOutDTO.class.getName();

    private static final long serialVersionUID = 1L;

    public String url;
    public long last_synced_datetime;
    public IGenericList<LogSessionDTO> log_session_list;
}
