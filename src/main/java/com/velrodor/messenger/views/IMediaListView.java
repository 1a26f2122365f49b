/*
 * Declares a media list fragment. It has a chip list, a MediaModel data model, and a no-data label
 * that swaps with the list. It opens an attachment view.
 */
package com.velrodor.messenger.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.IFragmentView;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.viewmodel.MediaModel;

public interface IMediaListView extends IFragmentView {
	void hideChipList();

	/**
	 * The start position comes first, then the item count.
	 */
	void notifyItemRangeInserted(int positionStart, int itemCount);

	/**
	 * Replaces the whole model, while notifyItemRangeInserted above reports only an appended or
	 * inserted range.
	 */
	void setDataModel(IGenericList<MediaModel> mediaModelList);

	void hideListAndShowNoDataLabelWith(String noDataLabel);

	void showListAndHideNoDataLabel();

	void showChipList();

	void showAttachmentView(AttachmentDTO attachmentDTO);
}
