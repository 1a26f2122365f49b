/*
 * Binds one attachment to a media attachment list item view: the attachment is tagged on the view,
 * its image is loaded through ImageBinder, and an MP4 attachment gets a minutes:seconds duration
 * label while any other type hides it. Only args[0] is read, and it must be an AttachmentDTO. The
 * method always returns false.
 */
package com.velrodor.messenger.viewmodel;

import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.util.ImageBinder;
import com.velrodor.messenger.views.IMediaAttachmentListItemBindView;

public class MediaAttachmentListItemDataBinder extends DataBinder<IMediaAttachmentListItemBindView> {

    public MediaAttachmentListItemDataBinder(IMediaAttachmentListItemBindView view) {
        super(view);
    }

    @Override
    public boolean onBind(Object... args) {
        // Any other argument type fails here with a ClassCastException.
        AttachmentDTO attachmentDTO = (AttachmentDTO) args[0];


        getView().addTag(attachmentDTO);

        ImageBinder.bind(attachmentDTO, getView());

        if (mStringUtils.isXContainsY(attachmentDTO.mime_type, "mp4")) {
            // A zero duration is not looked up here, so it shows as 0:00. For example, 90000 ms
            // shows as 1:30.
            long duration_in_milli = attachmentDTO.video_duration_time;
            int minutes = (int) (duration_in_milli / 60000);
            int remainderSeconds = (int) (duration_in_milli % 60000) / 1000;
            String duration_field = minutes + ":" + (remainderSeconds < 10 ? "0" : "") + remainderSeconds;
            getView().showDurationView();
            getView().setVideoDuration(duration_field);
        } else {
            getView().hideDurationView();
        }

        return false;
    }

}
