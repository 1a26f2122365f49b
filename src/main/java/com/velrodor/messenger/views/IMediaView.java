/*
 * Declares the media screen. Its data arrives as a map from a MIME type string to a list of
 * MediaModel.
 */
package com.velrodor.messenger.views;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.mvp.IView;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.viewmodel.MediaModel;

public interface IMediaView extends IView {
	/**
	 * Each key is one MIME type string and maps to its own MediaModel list.
	 */
	void setMimeTypeMediaListModel(IGenericMap<String, IGenericList<MediaModel>> mimeTypeMediaListModel);

	void showCallerView();

	void showAttachmentView(AttachmentDTO attachmentDTO);
}
