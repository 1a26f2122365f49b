package com.tortalia.core.datatype;

import com.tortalia.core.objectflavor.ICloneableObject;

/**
 * An interface that represents a JSON object
 
 *
 */
public interface IJsonObject extends ICloneableObject {

	/**
	 * Put a key-char pair in the JsonObject.
	 * @param key String key
	 * @param value char value
	 */
	public void put(String key, char value);

	/**
	 * Put a key-double pair in the JsonObject.
	 * @param key String key
	 * @param value double value
	 */
	public void put(String key, double value);

	/**
	 * Put a key-float pair in the JsonObject.
	 * @param key String key
	 * @param value float value
	 */
	public void put(String key, float value);

	/**
	 * Put a key-int pair in the JsonObject.
	 * @param key String key
	 * @param value int value
	 */
	public void put(String key, int value);

	/**
	 * Put a value pair in the JsonObject.
	 * @param key String key
	 * @param value long value
	 */
	public void put(String key, long value);
	
	/**
	 * Put a value pair in the JsonObject.
	 * @param key String key
	 * @param value JsonArray object
	 */
	public void put(String key, IJsonArray value);


	/**
	 * Put a value pair in the JsonObject.
	 * @param key String key
	 * @param value JsonObject object
	 */
	public void put(String key, IJsonObject value);


	/**
	 * Put a value pair in the JsonObject.
	 * @param key String key
	 * @param value String object
	 */
	public void put(String key, String value);


	/**
	 * Put a value pair in the JsonObject.
	 * @param key String key
	 * @param value bool value
	 */
	public void put(String key, boolean value);

}
