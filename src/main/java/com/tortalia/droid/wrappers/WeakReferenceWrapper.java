/*
 * Holds a referent through a java.lang.ref.WeakReference behind the IWeakReference interface, so
 * holding this wrapper does not keep the referent from being garbage collected. get returns null
 * once the referent is collected or release clears it.
 */
package com.tortalia.droid.wrappers;

import com.tortalia.core.memorymanagement.IWeakReference;

import java.lang.ref.WeakReference;

public class WeakReferenceWrapper<T> implements IWeakReference<T> {

	private static final long serialVersionUID = 6107147883293615612L;
	private WeakReference<T> mWeakReference;

	public WeakReferenceWrapper(T referent) {
		super();
		this.mWeakReference = new WeakReference<T>(referent);
	}

	@Override
	public String getClassName() {
		return getClass().getName();
	}
	
	@Override
	public String stringify() {
		return this.toString();
	}

	@Override
	public T get() {
		return mWeakReference.get();
	}

	@Override
	public void release() {
		mWeakReference.clear();
	}

	@Override
	public void set(T referent) {
		if (mWeakReference != null) {
			mWeakReference.clear();
		}
		mWeakReference = new WeakReference<T>(referent);
	}

}
