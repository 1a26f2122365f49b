package com.tortalia.mobile.mvp;

/**
 * NullBinder Null binder to initialize static null objects at base most base-classes and avoid them earned defaults to
 * null at customer level subclasses.
 */
public class NullBinder extends DataBinder<IBindableView> {

	public NullBinder(IBindableView view) {
		super(view);
	}

	/**
	 * Always returns false, so callers see that nothing was bound.
	 */
	@Override
	public boolean onBind(Object... data) {
		return false;
	}

}
