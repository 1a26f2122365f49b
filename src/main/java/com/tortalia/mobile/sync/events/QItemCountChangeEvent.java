/*
 * Event announcing the current number of items in the request queue, as passed to the constructor.
 */
package com.tortalia.mobile.sync.events;

import com.tortalia.core.io.DataObject;

public class QItemCountChangeEvent extends DataObject {

	public static final String CLASS_NAME = "com.tortalia.mobile.sync.events.QItemCountChangeEvent";

	public int mQueueItemCount;

	public QItemCountChangeEvent(int queueItemCount) {
		
		this.mQueueItemCount = queueItemCount;
		
	}
	
	
}
