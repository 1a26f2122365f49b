/*
 * Binds a folder to a row, showing the first attachment's path as its cover image, the folder name
 * and the attachment count as text.
 */
package com.velrodor.messenger.viewmodel;

import com.tortalia.core.INumberUtils;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.messenger.sync.dtos.FolderDTO;
import com.velrodor.messenger.views.IFolderListItemBindView;

public class FolderListItemDataBinder extends DataBinder<IFolderListItemBindView> {
    public FolderListItemDataBinder(IFolderListItemBindView view) {
        super(view);
    }

    @Override
    public boolean onBind(Object... params) {
        FolderDTO folderDTO = (FolderDTO)params[0];

        getView().addTag(folderDTO);

        // The folder must have at least one attachment; with an empty list get(0) fails.
        getView().setImageView(folderDTO.attachmentList.get(0).attachment_path);

        getView().setFolderName(folderDTO.name);

        INumberUtils numberUtils = mMobilePlatformFactory.getNumberUtils();
        // The count is the list size as text, e.g. 12 attachments show "12".
        getView().setAttachmentCount(numberUtils.stringifyInt(folderDTO.attachmentList.size()));
        return false;
    }
}
