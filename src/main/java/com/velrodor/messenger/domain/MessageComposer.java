/*
 * Mutable state of a message being composed: a state code drawn from the constants below, the body
 * text and its attachments.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;

public class MessageComposer extends DataObject {
    public static final String CLASS_NAME = MessageComposer.class.getCanonicalName();

    /**
     * Plain int codes from 0 to 5. Nothing shown checks that composerState holds one of them.
     */
    public static final int COMPOSER_STATE_IDLE = 0;
    public static final int COMPOSER_STATE_TYPING_STARTED = 1;
    public static final int COMPOSER_STATE_TYPING = 2;
    public static final int COMPOSER_STATE_TYPING_STOPPED = 3;

    public static final int COMPOSER_STATE_ATTACHMENTS_CHANGED = 4;

    public static final int COMPOSER_STATE_READY_TO_SEND = 5;

    public int composerState;
    public String body;

    public IGenericList<AttachmentDTO> attachmentList;


    public MessageComposer() {
    }

    /**
     * Copies field by field. The attachment list reference is shared, so a change to that list
     * shows through both composers.
     */
    public MessageComposer(MessageComposer messageComposer) {
        this.composerState = messageComposer.composerState;
        this.body = messageComposer.body;
        this.attachmentList = messageComposer.attachmentList;
    }
}
