/*
 * Refreshes the views bound to a DataObject, which are held as weak references in its single tag
 * and in its tagList. Each live referent is cast to IBindableView; collected references and a null
 * tag or list are skipped.
 */
package com.velrodor.falcontrack.util;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.memorymanagement.IWeakReference;
import com.tortalia.mobile.mvp.IBindableView;

public class BinderUtil {

	
	public static void refreshItemView(DataObject objectToRefresh) {
		if(null != objectToRefresh.tag) {
			Object object = objectToRefresh.tag.get();
			if(object != null) {
				((IBindableView)object).refresh();
			}
		}
	}
	
	
	public static void refreshItemViews(DataObject objectToRefresh) {
		if(null != objectToRefresh.tagList) {
			Object object;
			for(IWeakReference<?> ref : objectToRefresh.tagList) {
				object = ref.get();
				if(object != null) {
					((IBindableView)object).refresh();
				}
			}
		}
	}
	
	
	/**
	 * The new object takes over the old one's tagList itself, not a copy, and every still-live
	 * view is told to tag the new object.
	 */
	public static void swapTagsInItemViews(DataObject oldObject, DataObject newObject) {
		newObject.tagList = oldObject.tagList;

		if(null != newObject.tagList) {
			Object view;
			for(IWeakReference<?> ref : newObject.tagList) {
				view = ref.get();
				if(view != null) {
					((IBindableView) view).addTag(newObject);
				}
			}
		}
	}
	

	public static void refreshAllItemViews(DataObject objectToRefresh) {
		refreshItemView(objectToRefresh);
		refreshItemViews(objectToRefresh);
	}
}
