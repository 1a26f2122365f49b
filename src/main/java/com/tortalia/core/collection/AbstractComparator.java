/*
 * Base for IComparator implementations that leaves compare to subclasses and gives fixed defaults
 * for the cloning, hashing and equality hooks.
 */
package com.tortalia.core.collection;

import com.tortalia.core.objectflavor.CloneableObject;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.tortalia.core.objectflavor.IComparableObject;

public abstract class AbstractComparator<T> extends CloneableObject implements IComparator<T> {


	@Override
	public ICloneableObject deepClone() {
		return null;
	}



	@Override
	public int hashOfObject() {
		return 0;
	}



	@Override
	public boolean isEqualsTo(IComparableObject object) {
		return false;
	}

	/**
	 * Reports ascending order unless a subclass overrides it.
	 */
	public boolean ascendingOrder(){
		return true;
	}

}
