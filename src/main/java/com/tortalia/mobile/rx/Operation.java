package com.tortalia.mobile.rx;

/**
 * A piece of work that can be run later, for example once a permission has been granted. The
 * observer, which may be null, is told when it completes.
 */
public interface Operation<A, B> {
	Operation<A, B> perform(Observer<A, B> observer, Object... input);
}
