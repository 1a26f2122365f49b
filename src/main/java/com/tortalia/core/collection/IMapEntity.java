package com.tortalia.core.collection;

import com.tortalia.core.objectflavor.ICloneableObject;

/**
 * 
 * This interface represents a map entity 
 
 *
 * @param <K> type of the key
 * @param <V> type of the value
 */
public interface IMapEntity<K,V> extends ICloneableObject{

	/**
	 * 
	 * @return key of the map entity
	 */
	public K getKey();
	
	/**
	 * 
	 * @return value of the map entity
	 */
	public V getValue();
	
}
