package com.tortalia.mobile.mvp;

import com.tortalia.core.objectflavor.VanilaObject;

/**
 * Load state of a resource that ApplicationController waits on: 0 = uninitialized, 1 = loading,
 * 2 = available.
 */
class ResourceState extends VanilaObject {

	private static final long serialVersionUID = 1L;

	private int state;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isInAvailableState() {
		return state == 2;
	}

	@Override
	public String toString() {
		return "ResourceState [state=" + state + "]";
	}
}
