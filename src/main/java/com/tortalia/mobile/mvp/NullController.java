package com.tortalia.mobile.mvp;

/**
 * NullController
 * 
 * Null controller to initialize static null objects at base most base-classes and avoid them earned defaults to null at
 * customer level subclasses
 */
public final class NullController<V extends IView> extends Presenter<IView> {

	/**
	 * Adds no behaviour to Presenter. It only fills a slot that would otherwise be null.
	 */
	public NullController(V view) {
		super(view);
	}

}
