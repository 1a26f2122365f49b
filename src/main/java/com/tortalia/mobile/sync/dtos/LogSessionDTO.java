/*
 * Holds one log session: a session_uuid and the session's log content as a string. CRUDOperation
 * defaults to "U".
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.io.DataObject;

@SuppressWarnings(value = {"unchecked"})
public class LogSessionDTO extends DataObject {

    public static final String TAG = "LogSessionDTO";
    public String CRUDOperation = "U";

    public final static String CLASS_NAME = LogSessionDTO.class.getName();

    private static final long serialVersionUID = 1L;

    public String session_uuid;
    public String log_session;
}
