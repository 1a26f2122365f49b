/*
 * Data object for a pushed message, made up of an int command code taken from the COMMAND
 * constants 1 to 9 and a free text message.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.io.DataObject;

public class GcmMessageDTO extends DataObject {
    public static final String TAG = "GcmMessageDTO";

    private static final long serialVersionUID = 1L;

    public static final String CLASS_NAME = GcmMessageDTO.class.getName();

    public static final int COMMAND_ACTIVITY_LIST = 1;
    public static final int COMMAND_TRIP_LIST = 2;
    public static final int COMMAND_LOCATION_LIST = 3;
    public static final int COMMAND_GEO_ALERT_LIST = 4;
    public static final int COMMAND_GENERIC_ALERT = 5;
    public static final int COMMAND_MY_DATA = 6;
    public static final int COMMAND_DUMP_QUEUE = 7;
    public static final int COMMAND_DUMP_LOGS = 8;
    public static final int COMMAND_REAUTHORIZE_DEVICE = 9;

    /**
     * This holds one of the COMMAND values; a new instance starts at 0, which matches none of
     * them.
     */
    public int command;
    public String message;

    private String CRUDOperation = "U";
}
