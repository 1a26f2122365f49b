/*
 * Declares a file list screen. It has a no-data label that swaps with the list, a title, a
 * selected count, and the attachment data model. It also covers preview of one file or of the
 * selected files, contextual options shown, hidden or refreshed, and plain messages.
 */
package com.velrodor.messenger.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.IView;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;

public interface IFileListView extends IView{
	void setNoDataLabel(String noDataLabel);

	void showNoDataLabelAndHideList();

	void hideNoDataLabelAndShowList();

	void setTitleWith(String titleWith);

	void setSelectedCount(String selectedCount);

	void setDataModel(IGenericList<AttachmentDTO> attachmentList);

	void showFilePreviewView(AttachmentDTO attachmentDTO);

	void showCallerView();

	/**
	 * Takes the whole selected list, not a single AttachmentDTO like showFilePreviewView above.
	 */
	void showAttachedFileListPreview(IGenericList<AttachmentDTO> selectedItems);

	void showContextualOptionsView();

	void hideContextualOptionsView();

	void invalidateContextualOptionsView();

	void showMessage(String message);
}
