/*
 * UI operations the capture controller calls: open picker, camera or gallery, show the picture and
 * status messages, apply the synced image, and release resources.
 */
package com.tortalia.imagecapture.common;

public interface ICroppableImagePickerDelegate {
	public void showImagePickerDialog();
	public void dispatchOnPictureClick(ImageCaptureRequest request);
	public void showCameraView(boolean deleteFileAfterCapture, String outputPath, int quality);
	public void showGalleryView(String outputPath, int quality);
	public void setPicture(byte[] imageBytes);
	public void showImageChangeProgress(String message);
	public void updateLocalImage(String localImageSyncedUrl, byte[] pictureBytes);
	public void release();
}
