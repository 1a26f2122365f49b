package com.tortalia.core.collection;

import com.tortalia.core.objectflavor.VanilaObject;

/**
 * Enums that defines the list behavior type
 
 *
 */
public class ListBehaviorType extends VanilaObject{

	/**
	 * Holds one of the BEHAVIOR_TYPE_ codes. The constructor takes any int unchecked, so a value
	 * outside 0 to 8 makes every is-query return false. The field is public and non-final and can
	 * change after construction.
	 */
	public int behaviorType;

	/**
	 * Fully qualified name kept as a plain string, so it must be edited by hand if the class is
	 * renamed or moved.
	 */
	public final static String CLASS_NAME = "com.tortalia.core.collection.ListBehaviorType";

	/**
	 * Plain int codes rather than an enum. Keep them distinct, since each is-query tests equality
	 * with exactly one of them.
	 */
	public static final int BEHAVIOR_TYPE_ARRAY_LIST 			= 0;
	public static final int BEHAVIOR_TYPE_VECTOR 				= 1;
	public static final int BEHAVIOR_TYPE_LINKED_LIST 			= 2;
	public static final int BEHAVIOR_TYPE_HASHED_SET 			= 3;
	public static final int BEHAVIOR_TYPE_LINKED_HASHED_SET 	= 4;
	public static final int BEHAVIOR_TYPE_TREE_SET 				= 5;
	public static final int BEHAVIOR_TYPE_PRIORITY_QUEUE 		= 6;
	public static final int BEHAVIOR_TYPE_STACK 				= 7;
	public static final int BEHAVIOR_TYPE_ARRAYDEQUE 			= 8;

	/**
	 *
	 * @param behaviorType behavior type
	 */
	public ListBehaviorType(int behaviorType)
	{
		super();
		this.behaviorType = behaviorType;
	}


	/**
	 *
	 * @return true if this is an instance of ArrayList
	 */
	public boolean isArrayList()
	{
		return (this.behaviorType == BEHAVIOR_TYPE_ARRAY_LIST);
	}

	/**
	 *
	 * @return true if this is an instance of Vector
	 */
	public boolean isVector()
	{
		return (this.behaviorType == BEHAVIOR_TYPE_VECTOR);
	}

	/**
	 *
	 * @return true if this is an instance of LinkedList
	 */
	public boolean isLinkedList()
	{
		return (this.behaviorType == BEHAVIOR_TYPE_LINKED_LIST);
	}

	/**
	 *
	 * @return true if this is an instance of HashSet
	 */
	public boolean isHashedSet()
	{
		return (this.behaviorType == BEHAVIOR_TYPE_HASHED_SET);
	}

	/**
	 *
	 * @return true if this is an instance of LinkedHashSet
	 */
	public boolean isLinkedHashedSet()
	{

		return (this.behaviorType == BEHAVIOR_TYPE_LINKED_HASHED_SET);
	}

	/**
	 *
	 * @return true if this is an instance of TreeSet
	 */
	public boolean isTreeSet()
	{
		return (this.behaviorType == BEHAVIOR_TYPE_TREE_SET);
	}



}
