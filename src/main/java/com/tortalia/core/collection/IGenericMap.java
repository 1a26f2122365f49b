package com.tortalia.core.collection;

import com.tortalia.core.objectflavor.ICloneableObject;

/**
 * 
 * This interface represents a map implementation 
 
 *
 * @param <K> type of the key
 * @param <V> type of the value
 */
public interface IGenericMap<K,V> extends ICloneableObject{


	/**
	 * 
	 * @return Type of Behavior this map will represent
	 */
	public MapBehaviorType getMapBehaviorType();
	
	/**
	 * Removes all of the mappings from this map (optional operation).
	 */
	public void clear();

	/**
	 * Returns true if this map contains a mapping for the specified key.
	 * @param key key 	whose presence in this map is to be tested
	 * @return true if this map contains a mapping for the specified key
	 */
	public boolean containsKey(K key);
	
	/**
	 * Returns true if this map maps one or more keys to the specified value. 
	 * @param value value 	value whose presence in this map is to be tested
	 * @return If this map maps one or more keys to the specified value, return true
	 */
	public boolean containsValue(V value);
	
	
	/**
	 * Returns the value to which the specified key is mapped, or null if this map contains no mapping for the key.
	 * @param key key 	whose associated value is to be returned.
	 * @return the value to which the specified key is mapped, or null if this map contains no mapping for the key.
	 */
	public V get(K key);
	
	
	/**
	 * 
	 * @return a set view of the keys contained in this map
	 */
	public IGenericList<K> getKeys();

	
	/**
	 * 
	 * @return a set entity view of the mappings contained in this map.
	 */
	public IGenericList<IMapEntity<K,V>> entrySet();
	
	
	/**
	 * 
	 * @return a collection view of the values contained in this map
	 */
	public IGenericList<V> getValues();

	
	/**
	 * Associates the specified value with the specified key in this map (optional operation). 
	 * @param key key 	with which the specified value is to be associated
	 * @param value value 	to be associated with the specified key
	 */
	public void put(K key, V value);
	
	/**
	 * Copies all of the mappings from the specified map to this map (optional operation). 
	 * @param map map 	mappings to be stored in this map
	 */
	public void putAll(IGenericMap<K,V> map);
	
	/**
	 * Removes the mapping for a key from this map if it is present  (optional operation).
	 * @param key key 	whose mapping is to be removed from the map
	 */
	public void remove(K key);
	
	
	/**
	 * 
	 * @return Returns the number of key-value mappings in this map.
	 */
	public int size();
	
}
