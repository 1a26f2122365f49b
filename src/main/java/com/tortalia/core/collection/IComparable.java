package com.tortalia.core.collection;

/**
 * 
 * An object that can be compared

 * 
 *
 * @param <T> the type of the object to be compared
 */
public interface IComparable<T> extends Comparable<T> {
	
	/**
	 * Compare this object with the specified object.<br>
	 * <br>
	 * The implementor must check for <code>null</code> reference
	 */
	@Override
	public int compareTo(T t);
}
