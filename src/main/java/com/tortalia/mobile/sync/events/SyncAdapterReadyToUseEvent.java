/*
 * Marker event with no fields; only its type carries meaning to subscribers.
 */
package com.tortalia.mobile.sync.events;

import com.tortalia.core.io.DataObject;

public class SyncAdapterReadyToUseEvent extends DataObject {

	public static final String CLASS_NAME = "com.tortalia.mobile.sync.events.SyncAdapterReadyToUseEvent";
	
}
