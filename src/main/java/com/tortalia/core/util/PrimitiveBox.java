package com.tortalia.core.util;

/**
 * A mutable holder, so that anonymous classes and jobs can hand a value back to the code that
 * created them.
 */
public class PrimitiveBox<T> {

	public T value;

	public PrimitiveBox() {
	}

	public PrimitiveBox(T value) {
		this.value = value;
	}
}
