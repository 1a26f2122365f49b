/*
 * Binds an attachment to a file item: sets the tag, the image from the local path and the file
 * name, and gives the item a selected or unselected look.
 */
package com.velrodor.messenger.viewmodel;

import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.views.IFileListItemBindView;

public class FileListItemDataBinder extends DataBinder<IFileListItemBindView> {
    public FileListItemDataBinder(IFileListItemBindView view) {
        super(view);
    }

    @Override
    public boolean onBind(Object... params) {
        AttachmentDTO attachmentDTO = (AttachmentDTO)params[0];

        getView().addTag(attachmentDTO);

        getView().setImageView(attachmentDTO.attachment_path);
        getView().setFileName(attachmentDTO.attachment_name);

        //get IFileListItemBindView and set background based on attachmentDTO.isSelected boolean

        if (attachmentDTO.isSelected) {
            // Both branches set the background and the mask, so an earlier selection state never
            // carries over to the current binding.
            getView().setViewBackground("#C3F7ED");
            getView().showMaskImageView();
        } else {
            getView().setViewBackground("#FFFFFF");
            getView().hideMaskImageView();
        }

        return false;
    }
}
