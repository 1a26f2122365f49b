/*
 * Looks up integer resource identifiers by name and type, optionally within a named package,
 * fetches strings by name, and turns Resource descriptors into values.
 */
package com.tortalia.core.locale;

import com.tortalia.core.objectflavor.IVanilaObject;

public interface IResourceProvider extends IVanilaObject {
	int getResourceIdentifier(String resourcename, String resourceType);
	int getResourceIdentifier(String resourcename, String resourceType, String packageName);
	String getString(String stringName);
	<T> T resolveResource(Resource resource);
}
