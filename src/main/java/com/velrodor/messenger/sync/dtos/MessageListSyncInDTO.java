package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

/**
 * Incoming message sync batch. The messages and the last-arrived info travel together with the
 * server's last sync time.
 */
public class MessageListSyncInDTO extends DataObject {

	private static final long serialVersionUID = 1L;
	public static final String CLASS_NAME = MessageListSyncInDTO.class.getName();
	
	public String CRUDOperation = "U";

	/**
	 * Can be used at Client end for last sync datetime at Server end
	 */
	public long last_synced_datetime;
	public IGenericList<MessageDTO> message_list;
	
	/**
	 * Info about when the last message arrived
	 */
	public IGenericList<LastMessageArrivedInfoDTO> last_message_arrived_list;

}
