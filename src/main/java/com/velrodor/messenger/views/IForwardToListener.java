/*
 * Declares row callbacks for the forward-to list. Header clicks, data item clicks and expand or
 * collapse clicks each receive the model they concern.
 */
package com.velrodor.messenger.views;

import com.velrodor.messenger.viewmodel.ForwardToListItemModel;

public interface IForwardToListener {
	void onHeaderItemClick(ForwardToListItemModel modelAtPosition);

	void onDataItemClick(ForwardToListItemModel modelAtPosition);

	void onHeaderExpandCollapseClick(ForwardToListItemModel item);
}
