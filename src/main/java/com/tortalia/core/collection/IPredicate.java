package com.tortalia.core.collection;

import com.tortalia.core.objectflavor.ICloneableObject;

/**
 * An interface to apply conditions while manipulating collections
 
 *
 */
public interface IPredicate extends ICloneableObject{

	/** 
	 * Adds an operator to this predicate 
	 * @param predicate predicate		to be added
	 * @return a new predicate
	 */
	public IPredicate addToPredicate(IPredicate predicate);

	/**
	 * Makes a predicate with the following arguments
	 * @param leftArgument left argument in predicate
	 * @param relationalOperator relational operator in predicate
	 * @param rightArgument right argument in predicate
	 * @return a new predicate with the given arguments
	 */
	public IPredicate addToPredicate(String leftArgument,String relationalOperator,String rightArgument);
	
}
