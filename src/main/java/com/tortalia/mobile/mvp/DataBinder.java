/*
 * Base for classes that push data into a bindable view. It holds the view only through a weak
 * reference from the platform factory and leaves the binding itself to onBind, whose boolean
 * result each subclass defines.
 */
package com.tortalia.mobile.mvp;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.memorymanagement.IWeakReference;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;

/**
 * DataBinder Abstract base class for binding data to types of Views.
 */
public abstract class DataBinder<V extends IBindableView> {

	protected IWeakReference<V> mViewWeakRef;

	protected IMobilePlatformFactory mMobilePlatformFactory;
	protected IStringUtils mStringUtils;

	public DataBinder(V view) {
		mMobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
		mStringUtils = mMobilePlatformFactory.getStringUtils();
		mViewWeakRef = mMobilePlatformFactory.newWeakReference(view);
	}

	public void onCreate() {
	}

	public V getView() {
		return mViewWeakRef.get();
	}

	public abstract boolean onBind(Object... data) throws VanilaException;

	protected String getString(String key) {
		return mMobilePlatformFactory.getResourceProvider().getString(key);
	}

	/**
	 * Releases the view reference, then drops the factory and helpers; getView and getString
	 * cannot be used after this.
	 */
	public void onDestroy(){
		mViewWeakRef.release();
		mMobilePlatformFactory = null;
		mViewWeakRef = null;
		mStringUtils = null;
	}

}
