package com.tortalia.core.objectflavor;

/**
 * Base of the objects compared through isEqualsTo and hashOfObject. By default these fall back to
 * equals and hashCode; subclasses with value semantics override both.
 */
public abstract class ComparableObject extends VanilaObject implements IComparableObject {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean isEqualsTo(IComparableObject obj) {
		return this.equals(obj);
	}

	@Override
	public int hashOfObject() {
		return this.hashCode();
	}

	/**
	 * True for this class and any of its superclasses or interfaces. A null class gives false.
	 */
	@Override
	public boolean isInstanceOf(Class<?> clazz) {
		if (clazz == null) {
			return false;
		}
		return clazz.isAssignableFrom(this.getClass());
	}
}
