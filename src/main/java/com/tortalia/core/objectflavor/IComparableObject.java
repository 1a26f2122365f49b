/*
 * Equality, type test and hash contract offered as named methods alongside equals and hashCode.
 */
package com.tortalia.core.objectflavor;

public interface IComparableObject extends IVanilaObject {
	boolean isEqualsTo(IComparableObject obj);
	boolean isInstanceOf(Class<?> clazz);
	int hashOfObject();
}
