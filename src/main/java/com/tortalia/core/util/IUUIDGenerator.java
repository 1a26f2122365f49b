/*
 * Produces random UUID strings and tests whether a given string is a UUID.
 */
package com.tortalia.core.util;

import com.tortalia.core.objectflavor.IVanilaObject;

public interface IUUIDGenerator extends IVanilaObject {
	public String getRandomUUID();
	
	public boolean isUUID(String value);
}
