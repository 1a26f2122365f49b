package com.tortalia.mobile.util;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.memorymanagement.IWeakReference;
import com.tortalia.mobile.mvp.IBindableView;

/**
 * Static helpers that reach bindable views through weak references stored on a DataObject.
 */
public class BinderUtil {
	
	/**
	 * Utility method to refresh the attached view of a domain object.
	 * If the tag of the data object contains the weak reference to the bindable view,
	 * the method simply calls refresh on the bindable view.
	 * 
	 * @param dataObject
	 */
	public static void refreshItemView(DataObject dataObject) {
		// The view may already be collected, so both the reference and its target are checked.
		IWeakReference wrefView = dataObject.tag;
		if (wrefView != null) {
			IBindableView view = (IBindableView) wrefView.get();
			if (view != null) {
				view.refresh();
			}
		}		
	}

	/**
	 * Utility method to refresh the attached views of a domain object.
	 * If the tag list of the data object contains the weak references to the bindable views,
	 * the method simply calls refresh on all attached views.
	 * This method covers the case of multiple attached views.
	 * 
	 * @param dataObject
	 */
	public static void refreshItemViews(DataObject dataObject) {
		IGenericList tagList = dataObject.tagList;
		if (tagList != null) {
			int oSize = tagList.size();
			// The loop reads size() on every pass, so it never runs past a list that shrank.
			for (int index = 0; index < tagList.size(); index++) {
				IWeakReference wrefView = (IWeakReference) tagList.get(index);
				IBindableView view = (IBindableView) wrefView.get();
				if (view != null) {
					view.refresh();
				}
				
				// Step back over entries removed from the tag list meanwhile
				int nSize = tagList.size();
				// Example: size 5 at index 2, and the refresh removes one entry. Index drops to 1,
				// the loop increments it back to 2, and that slot now holds the next entry.
				if (oSize > nSize) {
					index -= (oSize - nSize);
					oSize = nSize;
				}
			}
		}
	}
	
	/**
	 * Utility method to attach the views of the old item to the new item.
	 * The tag list of the new item is created if it is missing, and every view
	 * still referenced by the old item gets the new item added as a tag.
	 */
	public static void swapTagsInItemViews(DataObject oldItem, DataObject newItem) {
		IGenericList oldItemTagList = oldItem.tagList;
		// newItem gets a tag list even when oldItem has no views to carry over.
		if (newItem.tagList == null) {
			newItem.tagList = PlatformFactoryLocator.getPlatformFactory().newList();
		}
		if (oldItemTagList != null) {
			int oSize = oldItemTagList.size();
			for (int index = 0; index < oldItemTagList.size(); index++) {
				IWeakReference wrefView = (IWeakReference) oldItemTagList.get(index);
				IBindableView view = (IBindableView) wrefView.get();
				if (view != null) {
					view.addTag(newItem);
				}
				
				// Step back over entries removed from the tag list meanwhile
				int nSize = oldItemTagList.size();
				if (oSize > nSize) {
					index -= (oSize - nSize);
					oSize = nSize;
				}
			}
		}
	}

	/**
	 * Utility method to refresh all the attached views, considering both, the single and the 
	 * multiple view case.
	 * 
	 * @param dataObject
	 */
	public static void refreshAllItemViews(DataObject	dataObject) {
		// The single-tag view is refreshed first, then every view in the tag list.
		refreshItemView(dataObject);
		refreshItemViews(dataObject);
	}
	
	/**
	 * Utility method to traverse the views attached to the domain object and perform the operation in the given visitor method.
	 * 
	 * @param dataObject
	 * @param visitor
	 */
	public static void traverse(DataObject dataObject, IBindableViewVisitor visitor) {
		IGenericList tagList = dataObject.tagList;
		if (tagList != null) {
			int oSize = tagList.size();
			for (int index = 0; index < tagList.size(); index++) {
				IWeakReference wrefView = (IWeakReference) tagList.get(index);
				IBindableView view = (IBindableView) wrefView.get();
				if (view != null) {
					// Views already collected are skipped and never reach the visitor.
					visitor.visit(view, dataObject);
				}
				
				// Step back over entries removed from the tag list meanwhile
				int nSize = tagList.size();
				if (oSize > nSize) {
					index -= (oSize - nSize);
					oSize = nSize;
				}
			}
		}		
	}	
}
