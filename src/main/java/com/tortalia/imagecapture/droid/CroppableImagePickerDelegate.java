/*
 * Android side of the image picker: a controller shared across platforms drives the flow and calls
 * back into this delegate to show the camera-or-gallery dialog, open the camera or gallery, show
 * progress and set the picture. Clicks reach the controller through dispatchOnPictureClick and the
 * dialog icons. The picker is always driven with the activity and a null fragment, and its result
 * comes back through onImagePickerResult, which packs the file details into a FileDTO for
 * controller.onImageCaptureComplete. The host activity must forward its results through
 * onActivityResult for a flow to finish.
 */
package com.tortalia.imagecapture.droid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.tortalia.imagecapture.R;
import com.tortalia.imagecapture.common.CroppableImagePickerDelegateController;
import com.tortalia.imagecapture.common.ICroppableImagePickerDelegate;
import com.tortalia.imagecapture.common.ImageCaptureRequest;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.sync.dtos.FileDTO;

import java.io.File;

public class CroppableImagePickerDelegate implements ICroppableImagePickerDelegate,
        CroppableImagePicker.CropResultCallback {
    public int mContentLayoutResId;
    public int mCameraIconResId;
    public int mGalleryIconResId;
    private ImageView imageView;
    private Activity activity;
    private CroppableImagePicker picker;
    private CroppableImagePickerDelegateController controller;

    public CroppableImagePickerDelegate(Activity activity,
                                        ImageView aImageView,
                                        int contentLayoutResId,
                                        int cameraIconResId,
                                        int galleryIconResId) {
        this.activity = activity;
        this.imageView = aImageView;
        mContentLayoutResId = contentLayoutResId;
        mCameraIconResId = cameraIconResId;
        mGalleryIconResId = galleryIconResId;
        // The application context serves only the picker's toasts; the activity itself is passed
        // on each show call.
        this.picker = new CroppableImagePicker(this.activity.getApplicationContext());
        this.controller = new CroppableImagePickerDelegateController(this);
    }

    @Override
    public void dispatchOnPictureClick(ImageCaptureRequest request) {
        this.controller.onPictureClick(request);
    }

    @Override
    public void showImagePickerDialog() {
        // The layout and both icon ids come from the constructor; each icon dismisses the dialog
        // before telling the controller which source was chosen.
        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(mContentLayoutResId);

        ImageView cameraIcon = (ImageView) dialog.findViewById(mCameraIconResId);
        ImageView galleryIcon = (ImageView) dialog.findViewById(mGalleryIconResId);

        cameraIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                controller.onImagePickerDialogCameraIconClick();
            }
        });

        galleryIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                controller.onImagePickerDialogGalleryIconClick();
            }
        });

        dialog.show();
    }

    @Override
    public void showCameraView(boolean deleteTempFile, String uri, int compressQuality) {
        // A null uri string stays null, which startCrop turns into Uri.EMPTY.
        Uri outputUri = uri != null ? Uri.parse(uri) : null;
        this.picker.showCameraView(null, this.activity, this,
                deleteTempFile, outputUri, compressQuality);
    }

    @Override
    public void showGalleryView(String uri, int compressQuality) {
        Uri outputUri = uri != null ? Uri.parse(uri) : null;
        this.picker.showGalleryView(null, this.activity, this, outputUri, compressQuality);
    }

    @Override
    public void onImagePickerResult(byte[] data, File tempFile) {
        // Size and timestamp are read here, before the picker may delete the file after this
        // callback returns.
        String filePath = tempFile.getAbsolutePath();

        FileDTO fileDTO = new FileDTO();
        fileDTO.fileUri =  filePath;
        fileDTO.fileName = tempFile.getName();
        fileDTO.fileSize = tempFile.length();
        // Takes the text after the last dot, e.g. /x/IMG_1.jpg gives jpg; with no dot, lastIndexOf
        // is -1 and the whole path is used.
        fileDTO.mimeType = filePath.substring(filePath.lastIndexOf(".") + 1,
                filePath.length());
        fileDTO.lastModified = tempFile.lastModified();

        this.controller.onImageCaptureComplete(data, fileDTO);
    }

    @Override
    public void setPicture(final byte[] bytes) {
        // new Handler() binds to the calling thread's Looper, so the decode and setImageBitmap run
        // on that thread one second later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                imageView.setImageBitmap(bitmap);
            }
        }, 1000);
    }

    @Override
    public void showImageChangeProgress(String message) {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        View view = toast.getView();
        view.setBackgroundResource(R.drawable.custom_toast_theme);
        // Only the vertical offset changes; gravity and horizontal offset keep the toast's own
        // values.
        int yOffset = view.getResources().getDimensionPixelSize(R.dimen.dimen_48dp);
        toast.setGravity(toast.getGravity(), toast.getXOffset(), yOffset);
        toast.show();
    }

    @Override
    public void updateLocalImage(String key, byte[] bytes) {
        MobilePlatformFactoryLocator.getMobilePlatformFactory().getImageFetcher().updateImage(key, bytes);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker's boolean result is dropped, so request codes it does not match are simply
        // ignored.
        this.picker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void release() {
        this.controller.release();
    }
}
