package com.tortalia.mobile.sync.events;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.datatype.IStringBuilder;
import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.sync.dtos.NetRequestStatsDTO;

/**
 * Published by a sync gateway once a server response has been processed. mRequestType tells
 * listeners which request it answers.
 */
public class NetResponseProcessingCompletedEvent extends DataObject {

	public static final String CLASS_NAME = "com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent";

	public String mRequestType;
	public String mContainedObjectUniqueId; //Hint - Id of the main/primary object
	public DataObject mProcessedResultDTO;

	/**
	 * Timestamps of the request's trip, when the gateway passes them on.
	 */
	public NetRequestStatsDTO processingStats;

	public NetResponseProcessingCompletedEvent() {
	}

	public String toString() {
		IStringBuilder stb = PlatformFactoryLocator.getPlatformFactory().newStringBuilder();
		stb.appendString("NetResponseProcessingCompletedEvent [")
		.appendString("mRequestType=").appendString(mRequestType)
		.appendString("mContainedObjectUniqueId=").appendString(mContainedObjectUniqueId)
		.appendString("mProcessedResultDTO=").appendObject(mProcessedResultDTO)
		.appendString("]");
		return stb.stringify();
	}
}
