package com.tortalia.core.objectflavor;

/**
 * Base of the framework's plain objects: the class name and the printable form come from the
 * runtime class and toString.
 */
public abstract class VanilaObject implements IVanilaObject {

	private static final long serialVersionUID = 1L;

	@Override
	public String getClassName() {
		return this.getClass().getName();
	}

	@Override
	public String stringify() {
		return this.toString();
	}
}
