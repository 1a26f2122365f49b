/*
 * Declares a folder row bound from a FolderDTO. It takes a name, an attachment count already
 * turned into a string, and an image given as a URL string.
 */
package com.velrodor.messenger.views;

import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.messenger.sync.dtos.FolderDTO;

public interface IFolderListItemBindView extends IBindableView<FolderDTO> {
	void setFolderName(String folderName);

	void setAttachmentCount(String attachmentCount);

	void setImageView(String imageUrl);
}
