/*
 * Binds a MediaModel row in a media list, which is either a day header or an attachment. Header
 * rows hide the file and duration rows and show the header text. Data rows show the image, an MP4
 * duration label and, for PDFs, a numbered name-and-size row, then load the image according to the
 * given mode. Binding also updates the attachment's sync bookkeeping, so the bound DTO is changed
 * as a side effect.
 */
package com.velrodor.messenger.viewmodel;

import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.util.ImageBinder;
import com.velrodor.messenger.views.IMediaListItemBindView;

public class MediaListItemDataBinder extends DataBinder<IMediaListItemBindView> {

    public MediaListItemDataBinder(IMediaListItemBindView view) {
        super(view);
    }

    @Override
    public boolean onBind(Object... args) {
        MediaModel media = (MediaModel) args[0];
        // args[1] must be a boxed Integer; the cast unboxes it, so a null here throws.
        int imageLoadMode = (int) args[1];

        getView().addTag(media);

        if (media.mediaType == MediaModel.MEDIA_ITEM_TYPE_DATA) {
            getView().hideDayHeaderAndShowImage();

            AttachmentDTO attachmentDTO = media.attachmentDTO;
            // A data row with no attachment only switches to image mode and binds nothing else.
            if(attachmentDTO != null){

                // Records the state seen on the first bind. Once it is nonzero, later binds keep
                // it, and the reset further down relies on that.
                if(attachmentDTO.loaded_with_sync_state == 0){
                    attachmentDTO.loaded_with_sync_state = attachmentDTO.sync_state;
                }

                if (mStringUtils.isXContainsY(attachmentDTO.mime_type, "mp4")) {
                    long duration_in_milli = attachmentDTO.video_duration_time;
                    // A zero duration is fetched from the view once and cached on the DTO, so
                    // later binds skip the lookup.
                    if(duration_in_milli == 0){
                        duration_in_milli = getView().getVideoDurationTime(attachmentDTO);
                        attachmentDTO.video_duration_time = duration_in_milli;
                    }
                    int minutes = (int) (duration_in_milli / 60000);
                    int remainderSeconds = (int) (duration_in_milli % 60000) / 1000;
                    String duration_field = minutes + ":" + (remainderSeconds < 10 ? "0" : "") + remainderSeconds;
                    getView().setAndShowDurationLabel(duration_field);
                } else {
                    getView().hideVideoDurationLabel();
                }

                // The file name and size row appears only when this comparison against "pdf"
                // returns 0.
                if(mStringUtils.compareToIgnoreCaseOfYWithX(media.attachmentDTO.mime_type, "pdf") == 0){
                    getView().showFileNameAndSizeRow();

                    String attachment_name = media.attachmentDTO.human_readable_file_name;

                    // Falls back to the stored attachment_name when the readable name is null or
                    // empty.
                    if(mStringUtils.isNullOrEmpty(attachment_name)){
                        attachment_name = media.attachmentDTO.attachment_name;
                    }

                    // The label is prefixed with the item's atIndex; for example, atIndex 2 and
                    // report.pdf give 2.report.pdf.
                    getView()
                            .setAndShowFileNameAndSize(media.atIndex+"." +attachment_name,
                                    media.attachmentDTO.attachment_size);
                } else {
                    getView().hideFileNameAndSizeRow();
                }

                // This resets sync_state whatever its current value, unlike the sync_state <= SYNC_STATE_SYNC_FAILED
                // check in GalleryItemDataBinder.
                if(attachmentDTO.loaded_with_sync_state == 3){
                    attachmentDTO.sync_state = 0;
                }

                // Load modes 0 and 1 go through ImageBinder; any other mode loads straight from
                // the local path.
                if(imageLoadMode == 0
                        || imageLoadMode == 1){
                    ImageBinder.bind(media.attachmentDTO, getView());
                }else {
                    getView().setImageView(
                            media.attachmentDTO.attachment_path, media.attachmentDTO.mime_type);
                }
            }
        } else {
            getView().hideFileNameAndSizeRow();
            getView().hideVideoDurationLabel();

            getView().showDayHeaderAndHideImage();
            getView().setDayHeader(media.headerName);
        }

        return false;
    }
}
