/*
 * Declares a media list row bound from a MediaModel. It shows either a day header or an image, and
 * has a file name and size row. The view measures a video's duration itself, and the caller passes
 * back formatted text for the label.
 */
package com.velrodor.messenger.views;

import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.util.IImageStub;
import com.velrodor.messenger.viewmodel.MediaModel;

public interface IMediaListItemBindView extends IBindableView<MediaModel>, IImageStub {
	void setAndShowFileNameAndSize(String fileName, long fileSize);

	void hideFileNameAndSizeRow();

	void showFileNameAndSizeRow();

	void hideDayHeaderAndShowImage();

	void showDayHeaderAndHideImage();

	void setDayHeader(String dateHeader);

	/**
	 * Returns a raw long, which the caller turns into the string taken by setAndShowDurationLabel.
	 */
	long getVideoDurationTime(AttachmentDTO attachmentDTO);

	void setAndShowDurationLabel(String durationText);

	void hideVideoDurationLabel();
}
