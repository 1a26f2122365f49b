/*
 * Declares gallery callbacks. Action and delete clicks each pass the attachment together with its
 * MessageDTO.
 */
package com.velrodor.messenger.views;

import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;

public interface IGalleryItemActionListener {

    void onAttachmentActionClick(AttachmentDTO attachment, MessageDTO mCurrentMessageDTO);

    void onAttachmentDeleteClick(AttachmentDTO attachment, MessageDTO mCurrentModel);

    /**
     * Page changes pass the message and the new page position.
     */
    void onGalleryPageChange(MessageDTO message, int position);
}
