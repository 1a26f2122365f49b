package com.tortalia.mobile.rx;

/**
 * Told when an Operation has finished, with its result.
 */
public interface Observer<A, B> {
	void complete(B result);
}
