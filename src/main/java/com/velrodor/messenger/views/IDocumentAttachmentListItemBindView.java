/*
 * Declares a document attachment row bound from an AttachmentDTO. The name is passed as a string
 * and the size as a raw long, left unformatted.
 */
package com.velrodor.messenger.views;

import com.tortalia.mobile.mvp.IBindableView;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;

public interface IDocumentAttachmentListItemBindView extends IBindableView<AttachmentDTO> {
	void setDocumentName(String documentName);

	void setDocumentSize(long documentSize);
}
