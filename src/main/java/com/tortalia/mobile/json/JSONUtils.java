/*
 * Provides static helpers that turn objects into JSON text and turn JSON text or bytes back into
 * objects, all through one Gson instance built in a static initializer. That instance registers
 * GenericListTypeAdapterFactory, so IGenericList fields are written and read as arrays, and it
 * skips static and transient fields. Overloads that take a class name resolve it with
 * Class.forName before parsing. findJson uses org.json instead of Gson to pull one string field
 * out of a response and returns null when that fails.
 */
package com.tortalia.mobile.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
	/**
	 * Every helper reads this field at call time, so the configuration built in the static block
	 * applies to all of them.
	 */
	public static Gson theGsonInstance = null;
	static {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapterFactory(new GenericListTypeAdapterFactory());
		// Fields marked static or transient are neither written nor read, so constants and
		// runtime-only state stay out of the JSON.
		gsonBuilder.excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT);
		theGsonInstance = gsonBuilder.create();
	}

	public static String toJson(DataObject dataObject) {
		return theGsonInstance.toJson(dataObject);
	}

	public static String toJson(Object dataObject) {
		return theGsonInstance.toJson(dataObject);
	}

	public static String toJson(Object dataObject, Type type) {
		return theGsonInstance.toJson(dataObject, type);
	}

	/**
	 * Returns the string value stored under the given key of a JSON object, or null if it can't be read.
	 */
	public static String findJson(byte[] httpResponse, String key) {
		String jsonString = null;
		try {
			// new String(byte[]) decodes with the platform default charset, not with an explicitly
			// chosen one.
			JSONObject jsonObject = new JSONObject(new String(httpResponse));
			// getString throws JSONException when the key is absent or the text is not a JSON
			// object; the catch then leaves jsonString null.
			jsonString = jsonObject.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonString;
	}

	/**
	 * Returns the string value stored under the given key of a JSON object, or null if it can't be read.
	 */
	public static String findJson(String httpResponse, String key) {
		String jsonString = null;
		try {
			// Same as the byte overload, but the text is already a String, so no charset decoding
			// happens here.
			JSONObject jsonObject = new JSONObject(httpResponse);
			jsonString = jsonObject.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonString;
	}

	public static DataObject toDataObject(byte[] json, String dataObjectType) throws ClassNotFoundException {
		// InputStreamReader without a charset also uses the platform default, so non-ASCII input
		// depends on the device setting.
		BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(json)));
		// Class.forName throws ClassNotFoundException to the caller; asSubclass throws
		// ClassCastException if the named class does not extend DataObject.
		Class<? extends DataObject> dataObjectClazz = Class.forName(dataObjectType).asSubclass(DataObject.class);
		return theGsonInstance.fromJson(br, dataObjectClazz);
	}

	public static DataObject toDataObject(String json, String dataObjectType) throws ClassNotFoundException {
		Class<? extends DataObject> dataObjectClazz = Class.forName(dataObjectType).asSubclass(DataObject.class);
		return theGsonInstance.fromJson(json, dataObjectClazz);
	}

	public static <T extends DataObject> T toDataObject(String json, Class<T> dataObjectType) {
		return theGsonInstance.fromJson(json, dataObjectType);
	}

	public static <T extends DataObject> T toDataObject(String json, Type dataObjectType) {
		return theGsonInstance.fromJson(json, dataObjectType);
	}

	public static <T extends DataObject> T toDataObject(byte[] json, Type dataObjectType) {
		BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(json)));
		return theGsonInstance.fromJson(br, dataObjectType);
	}

	public static Object toObject(byte[] json, String objectType) throws ClassNotFoundException {
		BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(json)));
		Class<?> clazz = Class.forName(objectType);
		return theGsonInstance.fromJson(br, clazz);
	}

	public static Object toObject(String json, String objectType) throws ClassNotFoundException {
		Class<?> clazz = Class.forName(objectType);
		return theGsonInstance.fromJson(json, clazz);
	}

	public static <T> T toObject(String json, Class<T> objectType) {
		return theGsonInstance.fromJson(json, objectType);
	}

	public static <T> T toObject(String json, Type objectType) {
		return theGsonInstance.fromJson(json, objectType);
	}

	public static <T> T toObject(byte[] json, Type objectType) {
		BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(json)));
		return theGsonInstance.fromJson(br, objectType);
	}

	public static DataObject[] toDataObjectArray(byte[] json, String dataObjectType) throws ClassNotFoundException {
		String jsonStr = new String(json);
		// dataObjectType must name an array class in JVM form, such as "[L" + class name + ";",
		// whose component extends DataObject, or asSubclass throws ClassCastException.
		Class<? extends DataObject[]> dataObjectClazz = Class.forName(dataObjectType).asSubclass(DataObject[].class);
		return theGsonInstance.fromJson(jsonStr, dataObjectClazz);
	}

	public static <T> String toJsonArrayByStream(IGenericList<T> objectList) {
		String json = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
			// The two-space indent pretty-prints this output, unlike toJson, which produces
			// compact text.
			jsonWriter.setIndent("  ");
			jsonWriter.beginArray();
			for (T item : objectList) {
				// Each item is encoded by its runtime class, so subclass fields are written too; a
				// null item or a null list raises NullPointerException, which the catch turns into
				// a null result.
				theGsonInstance.toJson(item, item.getClass(), jsonWriter);
			}
			jsonWriter.endArray();
			// close flushes the OutputStreamWriter into out; reading out before this could miss
			// buffered text.
			jsonWriter.close();
			json = new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			// Any failure, including an unsupported encoding or an I/O error, leaves json null for
			// the caller.
			e.printStackTrace();
		}

		return json;
	}
}
