/*
 * Root contract of the object hierarchy: each object is Serializable and can report its class name
 * and a string form.
 */
package com.tortalia.core.objectflavor;

import java.io.Serializable;

public interface IVanilaObject extends Serializable {
	String getClassName();
	String stringify();
}
