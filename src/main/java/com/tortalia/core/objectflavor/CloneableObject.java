package com.tortalia.core.objectflavor;

import com.tortalia.core.exception.VanilaException;

/**
 * clone always delegates to deepClone, so subclasses define their copy behaviour there.
 */
public abstract class CloneableObject extends ComparableObject implements ICloneableObject, Cloneable{
	@Override
	public ICloneableObject clone() {
		try {
			return this.deepClone();
		} catch (VanilaException e) {
			e.printStackTrace();
			return null;
		}
	}
}
