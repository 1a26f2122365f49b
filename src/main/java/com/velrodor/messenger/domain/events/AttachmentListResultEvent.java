package com.velrodor.messenger.domain.events;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;

/**
 * The attachments picked in the file curator, with the filter they were picked under.
 */
public class AttachmentListResultEvent extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.messenger.domain.events.AttachmentListResultEvent";

    public int filterType;
    public IGenericList<AttachmentDTO> attachmentList;
}
