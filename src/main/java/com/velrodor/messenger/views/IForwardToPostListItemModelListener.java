/*
 * Declares select and deselect callbacks, each receiving the ForwardToListItemModel concerned.
 */
package com.velrodor.messenger.views;

import com.velrodor.messenger.viewmodel.ForwardToListItemModel;

public interface IForwardToPostListItemModelListener {
	void onItemModelSelect(ForwardToListItemModel item);

	void onItemModelDeselect(ForwardToListItemModel item);
}
