/*
 * Wraps one java.util map behind IGenericMap. The constructor picks the map class from the
 * behaviour code, and single-key calls pass straight to that map. The bulk readers copy its
 * contents into new ArrayList-backed GenericList objects, so changing a returned list never
 * changes the map. putAll reads any other IGenericMap through its entrySet, and deepClone,
 * isEqualsTo and hashOfObject work on the backing map's entries.
 */
package com.tortalia.droid.collections;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.collection.IMapEntity;
import com.tortalia.core.collection.MapBehaviorType;
import com.tortalia.core.objectflavor.CloneableObject;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.tortalia.core.objectflavor.IComparableObject;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * IGenericMap over a java.util map chosen by the MapBehaviorType code: 0 HashMap (also the default
 * and the fallback for an unknown code), 1 Hashtable, 2 IdentityHashMap, 3 LinkedHashMap, 4
 * TreeMap, 5 WeakHashMap. getKeys, getValues and entrySet return new lists in the map's own
 * iteration order.
 */
public class GenericMap<K, V> extends CloneableObject implements IGenericMap<K, V> {

	private static final long serialVersionUID = 1L;

	/**
	 * The backing map; project code may read or replace it directly.
	 */
	public Map<K, V> mMap;

	private MapBehaviorType mBehaviorType;

	public GenericMap() {
		this(new MapBehaviorType(MapBehaviorType.BEHAVIOR_TYPE_HASHMAP));
	}

	public GenericMap(MapBehaviorType mapBehaviorType) {
		super();
		// Kept so that getMapBehaviorType and deepClone can give back the same kind of map.
		mBehaviorType = mapBehaviorType;
		mMap = newMap(mapBehaviorType.behaviorType);
	}

	/**
	 * The usual java.util rules come with the choice: Hashtable throws NullPointerException on a
	 * null key or value, TreeMap needs keys comparable with each other or throws
	 * ClassCastException, IdentityHashMap matches keys by == only, and WeakHashMap may drop an
	 * entry once its key is unreachable elsewhere.
	 */
	private static <A, B> Map<A, B> newMap(int behaviorType) {
		switch (behaviorType) {
		case MapBehaviorType.BEHAVIOR_TYPE_HASHTABLE:
			return new Hashtable<A, B>();
		case MapBehaviorType.BEHAVIOR_TYPE_IDENTITY_HASHMAP:
			return new IdentityHashMap<A, B>();
		case MapBehaviorType.BEHAVIOR_TYPE_LINKED_HASHMAP:
			return new LinkedHashMap<A, B>();
		case MapBehaviorType.BEHAVIOR_TYPE_TREE_MAP:
			return new TreeMap<A, B>();
		case MapBehaviorType.BEHAVIOR_TYPE_WEAK_HASHMAP:
			return new WeakHashMap<A, B>();
		default:
			return new HashMap<A, B>();
		}
	}

	/**
	 * One key-value pair, as entrySet returns them.
	 */
	private static final class MapEntity<K, V> extends CloneableObject implements IMapEntity<K, V> {

		private static final long serialVersionUID = 1L;
		/**
		 * Fixed at creation, so an entry is a snapshot: later puts on the map do not change it,
		 * and it cannot write back.
		 */
		private final K mKey;
		private final V mValue;

		MapEntity(K key, V value) {
			mKey = key;
			mValue = value;
		}

		@Override
		public K getKey() {
			return mKey;
		}

		@Override
		public V getValue() {
			return mValue;
		}

		@Override
		public ICloneableObject deepClone() {
			return new MapEntity<K, V>(mKey, mValue);
		}

		@Override
		public boolean isEqualsTo(IComparableObject object) {
			if (!(object instanceof MapEntity)) {
				return false;
			}
			MapEntity<?, ?> other = (MapEntity<?, ?>) object;
			return (mKey == null ? other.mKey == null : mKey.equals(other.mKey))
					&& (mValue == null ? other.mValue == null : mValue.equals(other.mValue));
		}

		@Override
		public int hashOfObject() {
			// Same formula as the hash of Map.Entry, so equal entries hash alike; for example, a
			// key hash of 6 and a value hash of 3 give 6 ^ 3 = 5.
			return (mKey == null ? 0 : mKey.hashCode()) ^ (mValue == null ? 0 : mValue.hashCode());
		}
	}

	@Override
	public MapBehaviorType getMapBehaviorType() {
		return mBehaviorType;
	}

	@Override
	public void clear() {
		mMap.clear();
	}

	@Override
	public boolean containsKey(K key) {
		return mMap.containsKey(key);
	}

	@Override
	public boolean containsValue(V value) {
		return mMap.containsValue(value);
	}

	@Override
	public V get(K key) {
		return mMap.get(key);
	}

	@Override
	public IGenericList<K> getKeys() {
		GenericList<K> keys = new GenericList<K>();
		// Copies the keys as they are at this moment; later changes to the map or to the list stay
		// apart.
		keys.mCollection.addAll(mMap.keySet());
		return keys;
	}

	@Override
	public IGenericList<IMapEntity<K, V>> entrySet() {
		GenericList<IMapEntity<K, V>> entries = new GenericList<IMapEntity<K, V>>();
		for (Map.Entry<K, V> entry : mMap.entrySet()) {
			entries.add(new MapEntity<K, V>(entry.getKey(), entry.getValue()));
		}
		return entries;
	}

	@Override
	public IGenericList<V> getValues() {
		GenericList<V> values = new GenericList<V>();
		values.mCollection.addAll(mMap.values());
		return values;
	}

	@Override
	public void put(K key, V value) {
		mMap.put(key, value);
	}

	/**
	 * A null map adds nothing.
	 */
	@Override
	public void putAll(IGenericMap<K, V> map) {
		if (map == null) {
			return;
		}
		for (IMapEntity<K, V> entry : map.entrySet()) {
			// An existing key is overwritten, so where keys clash the other map's value wins.
			mMap.put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void remove(K key) {
		mMap.remove(key);
	}

	@Override
	public int size() {
		return mMap.size();
	}

	/**
	 * A new map of the same behaviour; values that are ICloneableObject are deep-cloned, keys and
	 * the other values shared.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ICloneableObject deepClone() {
		GenericMap<K, V> clone = new GenericMap<K, V>(new MapBehaviorType(mBehaviorType.behaviorType));
		for (Map.Entry<K, V> entry : mMap.entrySet()) {
			V value = entry.getValue();
			// Only the value side is cloned; the key object goes into the clone as it is.
			clone.mMap.put(entry.getKey(), value instanceof ICloneableObject
					? (V) ((ICloneableObject) value).deepClone() : value);
		}
		return clone;
	}

	/**
	 * Equal when the other is a GenericMap with equal mappings.
	 */
	@Override
	public boolean isEqualsTo(IComparableObject object) {
		// Map.equals compares mappings only, so a HashMap-backed map and a TreeMap-backed map with
		// the same pairs are equal; the behaviour type plays no part.
		return object instanceof GenericMap && mMap.equals(((GenericMap<?, ?>) object).mMap);
	}

	@Override
	public int hashOfObject() {
		// Taken from the backing map, as isEqualsTo is, so the two follow the same Map rules.
		return mMap.hashCode();
	}

	@Override
	public String toString() {
		return mMap.toString();
	}
}
