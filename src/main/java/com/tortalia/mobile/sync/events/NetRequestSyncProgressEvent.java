/*
 * Reports progress for a network request: the request type, the main object's id, a processed
 * result, byte counters and one of eight numeric states. All fields are public and are set after
 * the no-argument constructor runs; toString lists them all on one line.
 */
package com.tortalia.mobile.sync.events;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.datatype.IStringBuilder;
import com.tortalia.core.io.DataObject;

public class NetRequestSyncProgressEvent extends DataObject {

	public static final String CLASS_NAME = "com.tortalia.mobile.sync.events.NetRequestSyncProgressEvent";

	public String mRequestType;
	public String mContainedObjectUniqueId; //Hint - Id of the main/primary object
	public DataObject mProcessedResultDTO;
	
	/**
	 * Values for progressState, from 0 through 7.
	 */
	public final static int STATE_IDLE = 0;
	public final static int STATE_STARTED = 1;
	public final static int STATE_PROGRESSING = 2;
	public final static int STATE_PAUSED = 3;
	public final static int STATE_RESUMED = 4;
	public final static int STATE_CANCELLED = 5;
	public final static int STATE_FAILED = 6;
	public final static int STATE_COMPLETED = 7;

	
	public long bytesTotal;
	
	public long bytesCurrent;
	
	public int progressState;
	
	public NetRequestSyncProgressEvent() {
	}
	
	/**
	 * Fields are joined without separators, and the int progressState is widened and written with
	 * appendLong.
	 */
	public String toString() {
		IStringBuilder stb = PlatformFactoryLocator.getPlatformFactory().newStringBuilder();
		stb.appendString("NetRequestSyncProgressEvent [")
		.appendString("mRequestType=").appendString(mRequestType)
		.appendString("mContainedObjectUniqueId=").appendString(mContainedObjectUniqueId)
		.appendString("mProcessedResultDTO=").appendObject(mProcessedResultDTO)
		.appendString("bytesCurrent=").appendLong(bytesCurrent)
	    .appendString("bytesTotal=").appendLong(bytesTotal)
	    .appendString("progressState=").appendLong(progressState)
	    .appendString("]");
		return stb.stringify();
	}
}
