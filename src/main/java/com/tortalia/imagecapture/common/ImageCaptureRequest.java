/*
 * Options for one image capture: picker mode, output path and quality, and upload target. The
 * controller fills postSyncPictureUrl and syncedImageBytes after a successful upload and then
 * publishes this object.
 */
package com.tortalia.imagecapture.common;

import com.tortalia.core.io.DataObject;

public class ImageCaptureRequest extends DataObject {

	private static final long serialVersionUID = 1L;
	public static final String CLASS_NAME = "com.tortalia.imagecapture.common.ImageCaptureRequest";
	
	public boolean bindToView;
	public boolean syncToServer;
	public boolean showOnlyCamera;
	public boolean showOnlyGallery;
	public boolean deleteFileAfterCapture;
	public String entityType;
	public String entityUuid;
	public String pictureEndPoint;
	public String outputPath;
	public int quality;
	public byte[] syncedImageBytes;
	public String postSyncPictureUrl;
	/**
	 * When set, this URL is reported after upload in place of the URL from the upload result.
	 */
	public String beforeSyncPictureUrlIfAny;
	public ICroppableImagePickerCallback callback;
}
