/*
 * Event that pairs a background processing id with its result; toString builds its text through
 * the platform factory's string builder.
 */
package com.tortalia.mobile.sync.events;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.datatype.IStringBuilder;
import com.tortalia.core.io.DataObject;

public class BackgroundProcessingCompletedEvent extends DataObject {

	public static final String CLASS_NAME = "com.tortalia.mobile.sync.events.BackgroundProcessingCompletedEvent";
	
	public String bgProcessingId;
	public Object result;

	public BackgroundProcessingCompletedEvent(String bgProcessingId, Object result){
		this.bgProcessingId = bgProcessingId;
		this.result = result;
	}
	
	/**
	 * The labels are appended with no separator between fields, so the output reads like
	 * "[bgProcessingId=abcresult=...]". The result goes through appendObject, so any object type
	 * is accepted.
	 */
	public String toString() {
		IStringBuilder stb = PlatformFactoryLocator.getPlatformFactory().newStringBuilder();
		stb.appendString("BackgroundProcessingCompletedEvent [")
		.appendString("bgProcessingId=").appendString(bgProcessingId)
		.appendString("result=").appendObject(result)
	    .appendString("]");
		return stb.stringify();
	}
}
