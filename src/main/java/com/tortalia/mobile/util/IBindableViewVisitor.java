package com.tortalia.mobile.util;

import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.mvp.IBindableView;

/**
 * Callback used by BinderUtil.traverse. A visit may remove tag list entries, and traverse steps
 * back to compensate.
 */
public interface IBindableViewVisitor {

	/**
	 * Called for each live view attached to the data object.
	 * 
	 * @param bindable_view
	 * @param dataObject
	 */
	public void visit(IBindableView bindable_view, DataObject dataObject);
}
