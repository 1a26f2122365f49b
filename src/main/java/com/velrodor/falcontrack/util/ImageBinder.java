/*
 * Binds an AttachmentDTO to an IImageStub, always loading the placeholder first. An attachment
 * with a uuid is then enriched; if it is still yet to sync, the stub is registered weakly on its
 * tagList and a transfer is fired through the static map gateway or the S3 gateway. The stub is
 * shown the current attachment_path right away, which can be before the transfer ends. A null
 * attachment gets an empty placeholder and a null image.
 */
package com.velrodor.falcontrack.util;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.memorymanagement.IWeakReference;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.sync.gateways.PersistableStaticMapGateway;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.enricher.AttachmentEnricher;
import com.velrodor.messenger.sync.gateways.S3FileSyncGateway;

public class ImageBinder {

	public static void bind(AttachmentDTO attachment, IImageStub stub) {
		if(attachment != null) {
			stub.loadPlaceHolderImage(attachment.thumbnail, stub.getImagePlaceHolderText(), attachment.mime_type, attachment.attachment_size);
			// Entered when a uuid exists and there is either a remote URL or no local path; for
			// example, a uuid with a path but no URL skips straight to showing the path.
			if(attachment.attachment_uuid != null && (attachment.attachment_url != null || attachment.attachment_path == null)) {
				IStringUtils stringUtils = MobilePlatformFactoryLocator.getMobilePlatformFactory().getStringUtils();
				if(stringUtils.isXContainsY(attachment.attachment_url, "http://maps.googleapis.com/maps/api/staticmap?")) {
					AttachmentEnricher.enrichStaticMapAttachment(attachment);
				}
				else {
					AttachmentEnricher.enrich(attachment);	
				}
				if(attachment.sync_state == AttachmentDTO.SYNC_STATE_YET_TO_SYNC) {
					IWeakReference<Object> view = MobilePlatformFactoryLocator.getMobilePlatformFactory().newWeakReference(stub);
					// The duplicate check calls contains with a freshly made weak reference, so it
					// depends on that wrapper's equality.
					if(!attachment.tagList.contains(view)) {
						attachment.tagList.add(view);
					}
					if(stringUtils.isXContainsY(attachment.attachment_url, "http://maps.googleapis.com/maps/api/staticmap?")) {
						PersistableStaticMapGateway persistableStaticMapGateway = (PersistableStaticMapGateway) MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter().getSyncGateway(PersistableStaticMapGateway.CLASS_NAME);
						attachment.sync_state = 2;
						attachment.sync_type = 1;
						persistableStaticMapGateway.fireDownloadAttachment(attachment);
					}
					else {
						S3FileSyncGateway s3FileSyncGateway = (S3FileSyncGateway) MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter().getSyncGateway(S3FileSyncGateway.CLASS_NAME);
						// Downloads when the attachment is marked as a download; otherwise uploads
						// unless doNotAutoUpload is set, in which case nothing is fired.
						if(attachment.sync_type == AttachmentDTO.SYNC_TYPE_DOWNLOAD) {
							s3FileSyncGateway.fireDownloadAttachment(attachment);
						}
						else if(!attachment.doNotAutoUpload) {
							s3FileSyncGateway.fireUploadAttachment(attachment);
						}
					}
				}
				stub.setImageView(attachment.attachment_path, attachment.mime_type);				
			}
			else {
				stub.setImageView(attachment.attachment_path, attachment.mime_type);
			}
		}
		else {
			stub.loadPlaceHolderImage(null, stub.getImagePlaceHolderText(), null, 0);
			stub.setImageView(null, null);
		}
	}
}
