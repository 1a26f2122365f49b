/*
 * Declares a file row bound from an AttachmentDTO. It takes the file name, an image chosen from a
 * MIME type string, a mask image toggle and a background string.
 */
package com.velrodor.messenger.views;

import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;

public interface IFileListItemBindView extends IBindableView<AttachmentDTO> {
	void setFileName(String fileName);

	void setImageView(String attachmentMimeType);

	void showMaskImageView();

	void hideMaskImageView();

	void setViewBackground(String viewBackground);
}
