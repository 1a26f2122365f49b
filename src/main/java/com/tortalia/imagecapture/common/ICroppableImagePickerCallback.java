/*
 * Receives the captured image bytes and file details once capture completes.
 */
package com.tortalia.imagecapture.common;

import com.tortalia.mobile.sync.dtos.FileDTO;

public interface ICroppableImagePickerCallback {
	public void onImageCaptureComplete(byte[] bytes, FileDTO fileDTO);
}
