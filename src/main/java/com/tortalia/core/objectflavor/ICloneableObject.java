/*
 * Adds deepClone, which CloneableObject also returns from clone().
 */
package com.tortalia.core.objectflavor;

public interface ICloneableObject extends IComparableObject {
	public ICloneableObject deepClone();
}
