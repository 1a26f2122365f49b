/*
 * Event carrying a network request that failed too many times; mNetRequest is assigned directly
 * after creation.
 */
package com.tortalia.mobile.sync.events;

import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;

public class NetRequestFailedForMaxTimesEvent extends DataObject {

	public static final String CLASS_NAME = "com.tortalia.mobile.sync.events.NetRequestFailedForMaxTimesEvent";
	
	public NetRequestDTO mNetRequest;
	
}
