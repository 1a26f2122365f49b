package com.velrodor.messenger.views;

import com.tortalia.core.locale.Resource;
import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.util.IImageStub;

public interface IGalleryItemView extends IBindableView<AttachmentDTO>, IImageStub {
	void hideProgress();

	/**
	 * Progress is given as total and downloaded byte counts; for example 1000 and 250 means a
	 * quarter is done.
	 */
	void showProgress(long totalBytes, long downloadedBytes);

	long getVideoDurationTime(AttachmentDTO attachmentDTO);

	void setAndShowDurationLabel(String durationText);

	void hideVideoDurationLabel();

	void showDeleteIcon(boolean canShowDeleteIcon);

	/**
	 * The retry icon takes an offline flag and the Resource to show.
	 */
	void showRetryIcon(boolean shouldShowOffline, Resource resource);

	void setMessage(MessageDTO message);
}
