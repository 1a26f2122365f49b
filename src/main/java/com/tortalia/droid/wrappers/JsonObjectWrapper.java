/*
 * Wraps an org.json JSONObject behind IJsonObject, storing one value per key and unwrapping nested
 * wrappers to their inner org.json instances. Each put catches any exception, including a failed
 * cast of a foreign IJsonObject or IJsonArray, logs it and returns. Equality and hashing work on
 * the serialized text rather than on the map, and deep copies are made by reparsing that text.
 */
package com.tortalia.droid.wrappers;

import com.tortalia.core.datatype.IJsonArray;
import com.tortalia.core.datatype.IJsonObject;
import com.tortalia.core.objectflavor.CloneableObject;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.tortalia.core.objectflavor.IComparableObject;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectWrapper extends CloneableObject implements IJsonObject {

	private static final long serialVersionUID = 1918105293084690779L;
	public JSONObject mJsonObject;

	public JsonObjectWrapper() {
		mJsonObject = new JSONObject();
	}
	
	/**
	 * Invalid JSON is logged and leaves an empty object.
	 */
	public JsonObjectWrapper(String jsonObjectString) {
		try {
			mJsonObject = new JSONObject(jsonObjectString);	
		} catch (JSONException e) {
			e.printStackTrace();
			mJsonObject = new JSONObject();
		}
	}

	@Override
	public void put(String key, String value) {
		try {
			// Putting an existing key replaces its earlier value, as JSONObject.put does.
			mJsonObject.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		} 		
	}

	@Override
	public void put(String key, int value) {
		try {
			mJsonObject.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	@Override
	public void put(String key, double value) {
		try {
			mJsonObject.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	public void put(String key, boolean value) {
		try {
			mJsonObject.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void put(String key, char value) {
		try {
			// Stored as a one-character string, matching JsonArrayWrapper.
			mJsonObject.put(key, String.valueOf(value));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void put(String key, long value) {
		try {
			mJsonObject.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	@Override
	public void put(String key, float value) {
		try {
			// Widened to double, so NaN or infinity throws inside JSONObject and is logged here.
			mJsonObject.put(key, value);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	@Override
	public void put(String key, IJsonObject object) {
		try {
			mJsonObject.put(key, ((JsonObjectWrapper)object).mJsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void put(String key, IJsonArray array) {
		try {
			mJsonObject.put(key, ((JsonArrayWrapper)array).mJsonArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public ICloneableObject deepClone() {
		JsonObjectWrapper obj = new JsonObjectWrapper();
		try {
			// Reparsing the text gives an independent copy; on failure the clone keeps its empty
			// object.
			obj.mJsonObject = new JSONObject(this.mJsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public boolean isEqualsTo(IComparableObject obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		JsonObjectWrapper other = (JsonObjectWrapper) obj;
		if (mJsonObject == null) {
			if (other.mJsonObject != null)
				return false;
		} else if (!mJsonObject.toString().equals(other.mJsonObject.toString()))
			return false;
		return true;
	}

	@Override
	public int hashOfObject() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mJsonObject == null) ? 0 : mJsonObject.toString().hashCode());
		return result;
	}

	@Override
	public String toString() {
		return mJsonObject.toString();
	}

}
