package com.velrodor.messenger.views;

import com.tortalia.core.locale.Resource;
import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.util.IImageStub;

public interface IGalleryItemView extends IBindableView<AttachmentDTO>, IImageStub {
	void hideProgress();

	/**
	 * Progress is given as current and total byte counts; for example 250 and 1000 means a
	 * quarter is done.
	 */
	void showProgress(long bytesCurrent, long bytesTotal);

	long getVideoDurationTime(AttachmentDTO attachmentDTO);

	void setAndShowDurationLabel(String durationText);

	void hideVideoDurationLabel();

	void showDeleteIcon(boolean canShowDeleteIcon);

	/**
	 * The retry icon takes a visibility flag and the Resource to show.
	 */
	void showRetryIcon(boolean visible, Resource resource);

	void setMessage(MessageDTO message);
}
