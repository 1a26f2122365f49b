/*
 * Declares a single callback fired with the AttachmentDTO whose close control was clicked.
 */
package com.velrodor.messenger.views;

import com.velrodor.messenger.sync.dtos.AttachmentDTO;

public interface IMediaActionListener {
	void onCloseAttachmentClick(AttachmentDTO modelAtPosition);
}
