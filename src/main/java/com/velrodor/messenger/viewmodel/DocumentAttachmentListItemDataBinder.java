/*
 * Binds an attachment to a document row, tagging the row with it and showing the DTO's name and
 * size as given.
 */
package com.velrodor.messenger.viewmodel;

import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.views.IDocumentAttachmentListItemBindView;

public class DocumentAttachmentListItemDataBinder extends DataBinder<IDocumentAttachmentListItemBindView> {
    public DocumentAttachmentListItemDataBinder(IDocumentAttachmentListItemBindView view) {
        super(view);
    }

    @Override
    public boolean onBind(Object... params) {
        // params[0] must be a non-null AttachmentDTO.
        AttachmentDTO dto = ((AttachmentDTO)params[0]);

        getView().addTag(dto);
        getView().setDocumentName(dto.attachment_name);
        getView().setDocumentSize(dto.attachment_size);

        return false;
    }
}
