package com.velrodor.messenger.viewmodel;

import com.tortalia.core.io.IFileAccessor;
import com.tortalia.core.locale.Resource;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.messenger.domain.MessageModel;
import com.velrodor.messenger.droid.R;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.enricher.MessageTypeEnricher;
import com.velrodor.messenger.util.ImageBinder;
import com.velrodor.messenger.views.IGalleryItemView;

/**
 * Binds one attachment of a message into a gallery item view. args[0] must be an AttachmentDTO and
 * args[1] a MessageDTO. Always returns false.
 */
public class GalleryItemDataBinder extends DataBinder<IGalleryItemView> {

    public GalleryItemDataBinder(IGalleryItemView view) {
        super(view);
    }

    @Override
    public boolean onBind(Object... args) {
        AttachmentDTO dto = (AttachmentDTO) args[0];
        MessageDTO message = (MessageDTO)args[1];

        getView().addTag(dto);
        getView().setMessage(message);
        // Records the sync state the first time it is nonzero. While sync_state stays 0, this
        // repeats on every bind.
        if(dto.loaded_with_sync_state == AttachmentDTO.SYNC_STATE_YET_TO_SYNC){
            dto.loaded_with_sync_state = dto.sync_state;
        }

        if (mStringUtils.isXContainsY(dto.mime_type, "mp4")) {
            long duration_in_milli = dto.video_duration_time;
            // A stored duration of 0 counts as unknown. It is read from the view once and cached
            // on the DTO, so later binds skip the lookup.
            if(duration_in_milli == 0){
                duration_in_milli = getView().getVideoDurationTime(dto);
                dto.video_duration_time = duration_in_milli;
            }
            // The first part is whole minutes and the second is the leftover seconds, zero-padded.
            // For example, 125000 ms shows as 2:05.
            int minutes = (int) (duration_in_milli / 60000);
            int remainderSeconds = (int) (duration_in_milli % 60000) / 1000;
            String duration_field = minutes + ":" + (remainderSeconds < 10 ? "0" : "") + remainderSeconds;
            getView().setAndShowDurationLabel(duration_field);
        } else {
            getView().hideVideoDurationLabel();
        }

        if (dto.sync_state == AttachmentDTO.SYNC_STATE_YET_TO_SYNC
                || dto.sync_state == AttachmentDTO.SYNC_STATE_SYNCING) {

            getView().showRetryIcon(true, new Resource(R.drawable.ic_close_black_24dp,
                    "ic_close_black_24dp", "drawable"));
            getView().showDeleteIcon(false);
            getView().showProgress(dto.bytesCurrent,dto.bytesTotal);

        } else if (dto.sync_state == AttachmentDTO.SYNC_STATE_SYNC_FAILED
                || dto.sync_state == 1) {

            // SYNC_TYPE_DOWNLOAD gets the download icon; any other type gets the upload icon.
            if(dto.sync_type == AttachmentDTO.SYNC_TYPE_DOWNLOAD){
                getView().showRetryIcon(true, new Resource(R.drawable.ic_file_download_black_24dp,
                        "ic_file_download_black_24dp", "drawable"));
            } else {
                getView().showRetryIcon(true, new Resource(R.drawable.ic_file_upload_black_24dp,
                        "ic_file_upload_black_24dp", "drawable"));
            }


            getView().showDeleteIcon(true);
            getView().hideProgress();

        } else {

            getView().showRetryIcon(false, null);
            getView().showDeleteIcon(false);
            getView().hideProgress();

        }

        // This runs after the icons are chosen, so this bind still shows the SYNC_FAILED icons and
        // the next bind falls into the YET_TO_SYNC-or-SYNCING branch.
        if(dto.loaded_with_sync_state == AttachmentDTO.SYNC_STATE_SYNC_FAILED
                && dto.sync_state <= AttachmentDTO.SYNC_STATE_SYNC_FAILED){
            dto.sync_state = AttachmentDTO.SYNC_STATE_YET_TO_SYNC;
        }

        ImageBinder.bind(dto, getView());

        return false;
    }

    /*Marks the attachment as synced when the local file is complete,
    then persists the message*/
    public void fixS3DownloadError(AttachmentDTO attachmentDTO, MessageDTO message){
        // SYNCED is left alone and nothing is persisted.
        if(attachmentDTO.sync_state == AttachmentDTO.SYNC_STATE_SYNCED){
            return;
        }

        IFileAccessor iFileAccessor = MobilePlatformFactoryLocator.getMobilePlatformFactory().getFileAccessor();

        boolean fileExist = iFileAccessor.isFileExists(attachmentDTO.attachment_path);
        long size = attachmentDTO.attachment_size;

        // Only an existing file whose length equals attachment_size moves the state to SYNCED.
        // Otherwise the state is kept, but the message below is still saved.
        if(fileExist && size == iFileAccessor.getFileLength(attachmentDTO.attachment_path)){
            attachmentDTO.sync_state = AttachmentDTO.SYNC_STATE_SYNCED;
        }

        MessageTypeEnricher.depleteMessageDTO(message);

        ((MessagingDAOFactory)mMobilePlatformFactory.getDAOFactory()).getMessageDAO()
                .updateRecord(message, 2);
        MessageModel.getInstance().updateMessageInStorage(message, 10);
    }
}
