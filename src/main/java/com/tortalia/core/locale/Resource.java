/*
 * Value object that names one resource by numeric id, name and type;
 * IResourceProvider.resolveResource takes it and returns the resolved value.
 */
package com.tortalia.core.locale;

import com.tortalia.core.objectflavor.VanilaObject;

public class Resource extends VanilaObject{

	public final static String TYPE_DRAWABLE = "drawable";
	public final static String TYPE_STRING = "string";
	public final static String TYPE_BOOL = "bool";
	public final static String TYPE_INTEGER = "integer";
	public final static String TYPE_DIMENSION = "dimension";
	public final static String TYPE_COLOR = "color";

	/**
	 * The fields are public and mutable; nothing here checks that type is one of the TYPE_
	 * constants or that resId and resName agree.
	 */
	public int resId;
	public String resName, type;

	public Resource(int resId, String resName, String type) {
		this.resId = resId;
		this.resName = resName;
		this.type = type;
	}
}
