package com.tortalia.core.datatype;

import com.tortalia.core.objectflavor.ICloneableObject;

/**
 * An Interface for storing an array of JSON data type
 
 *
 */
public interface IJsonArray extends ICloneableObject {

	/**
	 * Put a value in the JsonArray, where value is a char.
	 * @param value char value
	 */
	public void put(char value);

	/**
	 * Put a value in the JsonArray, where value is a double.
	 * @param value double value
	 */
	public void put(double value);

	/**
	 * Put a value in the JsonArray, where value is a float.
	 * @param value float value
	 */
	public void put(float value);

	/**
	 * Put a value in the JsonArray, where value is an int.
	 * @param value int value
	 */
	public void put(int value);

	/**
	 * Put a value in the JsonArray, where value is a long.
	 * @param value long value
	 */
	public void put(long value);

	/**
	 * Put a value in the JsonArray, where value is a JsonArray object.
	 * @param value JsonArray
	 */
	public void put(IJsonArray value);


	/**
	 * Put a value in the JsonArray, where value is a JsonObject object.
	 * @param value JsonObject
	 */
	public void put(IJsonObject value);


	/**
	 * Put a value in the JsonArray, where value is a String object.
	 * @param value String object
	 */
	public void put(String value);


	/**
	 * Put a value in the JsonArray, where value is a bool.
	 * @param value bool value
	 */
	public void put(boolean value);

	/**
	 * Number of values held in this array. A nested array or object counts as one value, whichever
	 * put overload added it.
	 */
	public int size();

}
