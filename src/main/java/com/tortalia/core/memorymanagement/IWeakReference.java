/*
 * Contract for a holder whose referent can be read, replaced with set, or dropped with release.
 */
package com.tortalia.core.memorymanagement;

import com.tortalia.core.objectflavor.IVanilaObject;

public interface IWeakReference<T> extends IVanilaObject {
	T get();
	void set(T object);
	void release();
}
