/*
 * Event type with no fields, identified only by its class and CLASS_NAME.
 */
package com.tortalia.mobile.storage;

import com.tortalia.core.io.DataObject;

public class SqliteObjectLostEvent extends DataObject {
	
	public static final String CLASS_NAME = "com.tortalia.mobile.storage.SqliteObjectLostEvent";
	
	
}
