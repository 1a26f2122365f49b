package com.tortalia.droid.storage;

import com.tortalia.core.io.DataObject;

/**
 * What JsonOutputStream writes and JsonInputStream reads: an object's JSON as a string, with the
 * name of its class.
 */
class JsonEnvelope extends DataObject {

	private static final long serialVersionUID = 1L;

	static final String ENVELOPE_CLASS_NAME = "com.tortalia.droid.storage.JsonEnvelope";

	public String className;

	public String content;
}
