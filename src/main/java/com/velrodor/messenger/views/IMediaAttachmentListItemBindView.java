/*
 * Declares a media attachment row bound from an AttachmentDTO, with image binding through
 * IImageStub. It takes a video duration string and shows or hides the duration view.
 */
package com.velrodor.messenger.views;

import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.util.IImageStub;

public interface IMediaAttachmentListItemBindView extends IBindableView<AttachmentDTO>, IImageStub {
	void setVideoDuration(String videoDuration);

	void showDurationView();

	void hideDurationView();
}
