/*
 * Comparator contract that pairs a two-argument compare with an ascending-or-descending flag.
 */
package com.tortalia.core.collection;

import com.tortalia.core.objectflavor.ICloneableObject;

public interface IComparator<T> extends ICloneableObject {

	public int compare(T obj1, T obj2);

	public boolean ascendingOrder();

}
