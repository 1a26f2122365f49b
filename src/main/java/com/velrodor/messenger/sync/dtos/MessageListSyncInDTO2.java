package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

public class MessageListSyncInDTO2 extends DataObject {

    private static final long serialVersionUID = 1L;
    public static final String CLASS_NAME = MessageListSyncInDTO2.class.getName();

    public String CRUDOperation = "U";

    /**
     * Can be used at Client end for last sync datetime at Server end
     */
    public long last_synced_datetime;
    /**
     * Messages arrive here as a plain string array rather than a list of MessageDTO, unlike
     * MessageListSyncInDTO.
     */
    public String[] message_list_array;

    /**
     * Info about when the last message arrived
     */
    public IGenericList<LastMessageArrivedInfoDTO> last_message_arrived_list;

}
