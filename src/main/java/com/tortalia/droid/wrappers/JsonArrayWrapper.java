/*
 * Wraps an org.json JSONArray behind IJsonArray and appends strings, numbers, booleans and other
 * wrapped JSON values in call order. Nested values are unwrapped by casting to the concrete
 * JsonObjectWrapper or JsonArrayWrapper and storing their inner org.json instance. Parse errors,
 * and number errors from put, are logged rather than thrown.
 */
package com.tortalia.droid.wrappers;

import com.tortalia.core.datatype.IJsonArray;
import com.tortalia.core.datatype.IJsonObject;
import com.tortalia.core.objectflavor.CloneableObject;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.tortalia.core.objectflavor.IComparableObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class JsonArrayWrapper extends CloneableObject implements IJsonArray, Cloneable {
	
	private static final long serialVersionUID = 470804925303951426L;

	public JSONArray mJsonArray;

	public JsonArrayWrapper() {
		mJsonArray = new JSONArray();
	}
	
	/**
	 * Invalid JSON is logged and leaves an empty array.
	 */
	public JsonArrayWrapper(String jsonString) {
		try {
			mJsonArray = new JSONArray(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
			mJsonArray = new JSONArray();
		}
	}
	
	@Override
	public void put(String strValue) {
		mJsonArray.put(strValue);
		
	}

	@Override
	public void put(final IJsonObject item) {
		// The argument must be a JsonObjectWrapper; any other IJsonObject makes the cast throw
		// ClassCastException, which is not caught here.
		mJsonArray.put(((JsonObjectWrapper) item).mJsonObject);
	}
	
	@Override
	public void put(IJsonArray array) {
		mJsonArray.put(((JsonArrayWrapper)array).mJsonArray);
	}

	@Override
	public void put(int value) {
		mJsonArray.put(value);
	}
	
	@Override
	public void put(boolean value) {
		mJsonArray.put(value);
	}

	@Override
	public void put(char value) {
		// A char is stored as a one-character string.
		mJsonArray.put(String.valueOf(value));
	}

	@Override
	public void put(long value) {
		mJsonArray.put(value);
	}

	@Override
	public void put(float value) {
		try {
			// The float widens to double; org.json rejects NaN and infinities with JSONException,
			// which is logged, and nothing is appended.
			mJsonArray.put(value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void put(double value) {
		try {
			mJsonArray.put(value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int size() {
		return mJsonArray.length();
	}

	@Override
	public ICloneableObject deepClone() {
		JsonArrayWrapper obj = new JsonArrayWrapper();
		try {
			// Round-trips through text so the copy shares no nested arrays or objects with the
			// original; if that fails, the clone keeps the empty array from the no-argument
			// constructor.
			obj.mJsonArray = new JSONArray(new JSONTokener(this.mJsonArray.toString()));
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
		JsonArrayWrapper other = (JsonArrayWrapper) obj;
		if (mJsonArray == null) {
			if (other.mJsonArray != null)
				return false;
		} else if (!mJsonArray.equals(other.mJsonArray))
			return false;
		return true;
	}

	@Override
	public int hashOfObject() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mJsonArray == null) ? 0 : mJsonArray.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return mJsonArray.toString();
	}

}
