/*
 * A foreach callback for a synchronized attachment list that sets the shared PrimitiveBox to 1 on
 * meeting an attachment in sync state 1, so the caller can read box.value after the loop to learn
 * whether one was found.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.collection.ISynchronizedList;
import com.tortalia.core.util.PrimitiveBox;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;

final class CancelledAttachmentFinder implements ISynchronizedList.LoopItemCallback {
    final MessageModel model;
    final PrimitiveBox box;

    CancelledAttachmentFinder(MessageModel model, PrimitiveBox box) {
        this.model = model;
        this.box = box;
    }

    @Override
    public boolean item(Object o) {
        AttachmentDTO attachmentDTO = (AttachmentDTO) o;
        // flags the box and stops at the first attachment in sync state 1
        if (attachmentDTO.sync_state == 1) {
            box.value = 1;
            return true;
        }
        return false;
    }
}
