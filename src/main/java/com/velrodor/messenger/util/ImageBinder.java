package com.velrodor.messenger.util;

import com.tortalia.core.memorymanagement.IWeakReference;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.enricher.AttachmentEnricher;
import com.velrodor.messenger.sync.gateways.S3FileSyncGateway;

public class ImageBinder {

    /**
     * The placeholder is always loaded before setImageView, so the stub shows something even when
     * the image path is still empty.
     */
    public static void bind(AttachmentDTO attachment, IImageStub stub){
        if(attachment == null){
            //load default image and placeholder. then return
            stub.loadPlaceHolderImage(null, stub.getImagePlaceHolderText(), null, 0);
            stub.setImageView(null, null);
            return;
        }

        //first set place holder
        stub.loadPlaceHolderImage(attachment.thumbnail, stub.getImagePlaceHolderText(), attachment.mime_type, attachment.attachment_size);

        // If there is no server id, or there is a local path but no URL, the local file is shown
        // and enrichment and sync are skipped.
        if(attachment.attachment_uuid == null || (attachment.attachment_url == null && attachment.attachment_path != null)){
            /**
             * image does not exists on server yet... or
             * a local only image is there
             */
            stub.setImageView(attachment.attachment_path, attachment.mime_type);
            return;
        }

        // Enrichment runs before sync_state is read and before attachment_path is passed to the
        // view below.
        AttachmentEnricher.enrich(attachment);

        if(attachment.sync_state == AttachmentDTO.SYNC_STATE_YET_TO_SYNC){
            /**
             * if the attachment is not synced with device, then add the stub in its tag list and
             * sync with remote server
             */
            IWeakReference weakReference = MobilePlatformFactoryLocator.getMobilePlatformFactory().newWeakReference(stub);
            // The add is skipped when an equal reference is already listed, so binding the same
            // stub again does not grow tagList.
            if(!attachment.tagList.contains(weakReference))
                attachment.tagList.add(weakReference);

            S3FileSyncGateway fileSyncGateway = (S3FileSyncGateway)
                MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter().getSyncGateway(S3FileSyncGateway.CLASS_NAME);

            // SYNC_TYPE_DOWNLOAD downloads. Any other value uploads, unless doNotAutoUpload is set.
            if(attachment.sync_type == AttachmentDTO.SYNC_TYPE_DOWNLOAD){
                fileSyncGateway.fireDownloadAttachment(attachment);
            }else{
                if (!attachment.doNotAutoUpload) {
                    fileSyncGateway.fireUploadAttachment(attachment);
                }
            }
        }

        //now set image view
        stub.setImageView(attachment.attachment_path, attachment.mime_type);
    }
}
