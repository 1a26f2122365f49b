/*
 * Records, per topic path, a last message id and its arrival time, with a CRUD marker that starts
 * as update.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.io.DataObject;

public class LastMessageArrivedInfoDTO extends DataObject {
	
	public static final String CLASS_NAME = LastMessageArrivedInfoDTO.class.getName();
	private static final long serialVersionUID=1L;
	
	public String topic_path;
	public String last_msg_id;
	public long last_msg_arrived;
	  
	// U:update, D:deleted
	public String CRUDOperation	= "U";
}
