/*
 * Declares a forward-to list row bound from a ForwardToListItemModel, with image binding through
 * IImageStub. A row shows either its header layout or its content layout, switched by the first
 * two calls.
 */
package com.velrodor.messenger.views;

import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.messenger.util.IImageStub;
import com.velrodor.messenger.viewmodel.ForwardToListItemModel;

public interface IForwardToListItemBindView extends IBindableView<ForwardToListItemModel>, IImageStub {
	void hideContentAndShowHeaderLayout();

	void showContentAndHideHeaderLayout();

	/**
	 * Header and item labels are passed as spannable builders, not plain strings.
	 */
	void setHeaderLabel(ISpannableStringBuilder headerSpannable);

	void setExpandIconSelected(boolean checkedExpand);

	void setItemLabel(ISpannableStringBuilder spannableItemLabel);

	void hideExpandCollapseButton();

	/**
	 * The expand or collapse button takes an int resource id, and can be hidden with the call
	 * above.
	 */
	void setExpandCollapseButtonResId(int resId);

	void showSelectionMark();

	void hideSelectionMark();

	void setContentSelectedIconColor(String color);
}
