package com.tortalia.core.collection;

import com.tortalia.core.objectflavor.VanilaObject;

/**
 * Names a map implementation kind by an int code from 0 to 5, in the same way ListBehaviorType
 * does for lists.
 */
public class MapBehaviorType  extends VanilaObject{


	/**
	 * Not validated. Any value outside the BEHAVIOR_TYPE_ codes makes every is-query return false.
	 * The field is public and non-final and can change after construction.
	 */
	public int behaviorType;

	/**
	 * Fully qualified name kept as a plain string, so it must be edited by hand if the class is
	 * renamed or moved.
	 */
	public final static String CLASS_NAME = "com.tortalia.core.collection.MapBehaviorType";

	/**
	 * Each code must stay distinct, because each is-query compares against exactly one of them.
	 */
	public static final int BEHAVIOR_TYPE_HASHMAP 			= 0;
	public static final int BEHAVIOR_TYPE_HASHTABLE 		= 1;
	public static final int BEHAVIOR_TYPE_IDENTITY_HASHMAP 	= 2;
	public static final int BEHAVIOR_TYPE_LINKED_HASHMAP 	= 3;
	public static final int BEHAVIOR_TYPE_TREE_MAP 			= 4;
	public static final int BEHAVIOR_TYPE_WEAK_HASHMAP		= 5;

	/**
	 *
	 * @param behaviorType integer for behavior type
	 */
	public MapBehaviorType(int behaviorType)
	{
		super();

		this.behaviorType = behaviorType;
	}

	/**
	 *
	 * @return true if this is an instance of HashMap
	 */
	public boolean isHashMap()
	{

		if (behaviorType == BEHAVIOR_TYPE_HASHMAP)
			return true;
		return false;
	}

	/**
	 *
	 * @return true if this is an instance of Hashtable
	 */
	public boolean isHashtable()
	{

		if (behaviorType == BEHAVIOR_TYPE_HASHTABLE)
			return true;
		return false;
	}

	/**
	 *
	 * @return true if this is an instance of IdentityHashMap
	 */
	public boolean isIdentityHashMap()
	{

		if (behaviorType == BEHAVIOR_TYPE_IDENTITY_HASHMAP)
			return true;
		return false;
	}

	/**
	 *
	 * @return true if this is an instance of LinkedHashMap
	 */
	public boolean isLinkedHashMap()
	{

		if (behaviorType == BEHAVIOR_TYPE_LINKED_HASHMAP)
			return true;
		return false;
	}

	/**
	 *
	 * @return true if this is an instance of TreeMap
	 */
	public boolean isTreeMap()
	{

		if (behaviorType == BEHAVIOR_TYPE_TREE_MAP)
			return true;
		return false;
	}

	/**
	 *
	 * @return true if this is an instance of WeakHashMap
	 */
	public boolean isWeakHashMap()
	{
		return behaviorType == BEHAVIOR_TYPE_WEAK_HASHMAP;
	}



}
