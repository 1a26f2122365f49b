/*
 * Routes clone() to deepClone(), so cloning by either method gives the subclass's deep copy.
 */
package com.tortalia.core.objectflavor;

public abstract class CloneableObject extends ComparableObject implements ICloneableObject, Cloneable{
	@Override
	public ICloneableObject clone() {
		return this.deepClone();
	}
}
