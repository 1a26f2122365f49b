/*
 * Lets a fragment or activity take a photo with the camera or pick one from the gallery, crops it
 * to a square with the CropImage library, and hands the result to a CropResultCallback as JPEG
 * bytes plus the file. Each show call stores the callback, output Uri, quality and host in fields,
 * then starts an external activity. The host must forward every result to onActivityResult, which
 * sends camera and gallery results into startCrop and the crop result into deliverBitmap. The
 * camera path runs through CameraLaunchOperation, which creates the capture file, records it in
 * tempFile and launches the capture. One picker tracks one flow at a time, since each show call
 * overwrites the shared fields.
 */
package com.tortalia.imagecapture.droid;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.tortalia.droid.util.BitmapUtils;
import com.tortalia.droid.util.PermissionUtils;
import com.tortalia.mobile.rx.Observer;
import com.tortalia.mobile.rx.Operation;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class CroppableImagePicker {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the crop
     * screen itself answers under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE instead.
     */
    public static final int CAMERA_REQUEST_CODE = 1;
    public static final int GALLERY_REQUEST_CODE = 2;
    public static final int CROP_REQUEST_CODE = 3;

    /**
     * Used for the toasts shown when a step fails.
     */
    private Context context;
    /**
     * File the current image lives in: first the camera target set by CameraLaunchOperation, then
     * the cropped output once the crop result arrives; it is what the callback receives and what
     * deleteTempFile removes.
     */
    private File tempFile;
    /**
     * Weak references keep the picker from holding the host alive while the external activity
     * runs; startCrop tries fragmentRef first and falls back to activityRef.
     */
    private WeakReference<Fragment> fragmentRef;
    private WeakReference<Activity> activityRef;
    private CropResultCallback callback;
    /**
     * Set only by showCameraView and cleared after one delivery; showGalleryView leaves it as it
     * is.
     */
    private boolean deleteTempFile;
    private Uri outputUri;
    private int compressQuality;

    public CroppableImagePicker(Context context) {
        this.context = context;
    }

    public void showCameraView(Fragment fragment, Activity activity,
                               CropResultCallback callback,
                               boolean deleteTempFile, Uri outputUri,
                               int compressQuality) {
        this.deleteTempFile = deleteTempFile;
        this.outputUri = outputUri;
        this.compressQuality = compressQuality;

        // Non-positive quality falls back to 100, e.g. 0 or -5 become 100 while 80 stays 80;
        // larger values pass through as given.
        if(this.compressQuality <= 0)
                this.compressQuality  = 100;

        PackageManager packageManager = null;
        Activity currentActivity = null;

        // A non-null fragment wins and activity is ignored. A call with only an activity clears
        // fragmentRef, so startCrop uses the host of the latest call.
        if (fragment != null) {
            fragmentRef = new WeakReference<>(fragment);
            currentActivity = fragment.getActivity();
            packageManager = currentActivity.getPackageManager();
        } else {
            fragmentRef = null;
            activityRef = new WeakReference<>(activity);
            currentActivity = activity;
            packageManager = activity.getPackageManager();
        }

        this.callback = callback;
        // If no camera app resolves this intent the call ends quietly, with no callback, toast or
        // observer.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(packageManager) != null) {

            // The launch is wrapped in a CameraLaunchOperation and handed to
            // PermissionUtils.checkPermission with the storage permission, since the photo file is
            // created in public external storage.
            PermissionUtils.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    currentActivity,
                    new CameraLaunchOperation(this, fragment, currentActivity,
                            intent));
        }
    }

    public void showGalleryView(Fragment fragment, Activity activity,
                                CropResultCallback callback,
                                Uri outputUri,
                                int compressQuality) {

        this.callback = callback;
        this.outputUri = outputUri;
        this.compressQuality = compressQuality;

        if(this.compressQuality <= 0)
            this.compressQuality  = 100;

        // ACTION_PICK on the external images collection; when no app resolves it, the same intent
        // is switched to ACTION_GET_CONTENT and started without a further check.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra("return-data", true);

        // Unlike showCameraView there is no permission step or capture file here; the picked image
        // comes back as a Uri in the result data.
        if (fragment != null) {
            fragmentRef = new WeakReference<>(fragment);
            // Ensure that there's a gallery activity to handle the intent
            if (intent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
                fragment.startActivityForResult(intent, GALLERY_REQUEST_CODE);
            } else {
                intent.setAction(Intent.ACTION_GET_CONTENT);
                fragment.startActivityForResult(intent, GALLERY_REQUEST_CODE);
            }
        } else {
            fragmentRef = null;
            activityRef = new WeakReference<>(activity);
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivityForResult(intent, GALLERY_REQUEST_CODE);
            } else {
                intent.setAction(Intent.ACTION_GET_CONTENT);
                activity.startActivityForResult(intent, GALLERY_REQUEST_CODE);
            }
        }
    }

    /**
     * Creates the capture file and starts the camera intent when perform runs; it keeps the
     * fragment strongly but the activity weakly, and writes the file into the picker's tempFile so
     * onActivityResult can find it.
     */
    private static final class CameraLaunchOperation implements Operation<Object, Object> {

        private WeakReference<Activity> activityRef;
        private Fragment fragment;
        private Intent intent;
        private CroppableImagePicker picker;

        public CameraLaunchOperation(CroppableImagePicker picker, Fragment fragment, Activity activity, Intent intent) {
            this.picker = picker;
            this.fragment = fragment;
            this.activityRef = new WeakReference<Activity>(activity);
            this.intent = intent;
        }

        @Override
        public final Operation<Object, Object> perform(Observer<Object, Object> observer, Object... input) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // createTempFile appends random characters after the prefix, so two captures in
                // the same second still get distinct names of the form JPEG_<stamp>_<random>.jpg
                // in the public Pictures directory.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "JPEG_" + timeStamp + "_";
                File storageDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
                photoFile = File.createTempFile(imageFileName,  /* prefix */
                        ".jpg",         /* suffix */
                        storageDir      /* directory */
                );
                new StringBuilder("file:").append(photoFile.getAbsolutePath());
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
                // On failure photoFile stays null, so the camera is not launched, but the observer
                // is still completed below.
                if (picker.context != null) {
                    Toast.makeText(picker.context, "Failed to create picture file", Toast.LENGTH_LONG).show();
                }
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Must be set before launching: the camera writes to this file through
                // EXTRA_OUTPUT and the CAMERA_REQUEST_CODE branch of onActivityResult reads it.
                this.picker.tempFile  = photoFile;

                Uri photoURI = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Activity activity = null;
                    if (this.fragment != null) {
                        activity = this.fragment.getActivity();
                    }
                    else {
                        activity = this.activityRef.get();
                    }
                    String packageName = activity.getApplicationContext().getPackageName();
                    System.out.println("FileProvider : "+packageName);
                    photoURI = FileProvider.getUriForFile(activity,
                            packageName + ".provider",
                            photoFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                } else {
                    photoURI = Uri.fromFile(photoFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                }

                // The fragment wins as in showCameraView; if the weakly held activity is gone,
                // nothing is launched.
                if (fragment != null) {
                    fragment.startActivityForResult(intent, CAMERA_REQUEST_CODE);
                } else if (activityRef.get() != null) {
                    activityRef.get().startActivityForResult(intent, CAMERA_REQUEST_CODE);
                }
            }

            // The observer is completed whether or not the camera started.
            if (observer != null) {
                observer.complete(null);
            }
            return null;
        }
    }

    /**
     * Opens the crop screen on uri with a fixed 1:1 aspect ratio, guidelines on and multi-touch
     * off, using the stored quality and output Uri; a null outputUri is passed as Uri.EMPTY.
     * Starting with both the fragment's activity and the fragment routes the result to the
     * fragment, and either host must pass it back to onActivityResult. With neither host still
     * reachable, only a toast is shown.
     */
    private void startCrop(Uri uri) {
        if (fragmentRef != null && fragmentRef.get() != null) {
            CropImage.activity(uri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setActivityTitle("Crop Image")
                    .setOutputCompressQuality(compressQuality)
                    .setOutputUri(outputUri == null ? Uri.EMPTY : outputUri)
                    .setAspectRatio(1, 1)
                    .setMultiTouchEnabled(false)
                    .start(fragmentRef.get().getActivity(), fragmentRef.get());
        } else if (activityRef != null && activityRef.get() != null) {
            CropImage.activity(uri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setActivityTitle("Crop Image")
                    .setOutputCompressQuality(compressQuality)
                    .setOutputUri(outputUri == null ? Uri.EMPTY : outputUri)
                    .setAspectRatio(1, 1)
                    .setMultiTouchEnabled(false)
                    .start(activityRef.get());
        } else {
            if (context != null) {
                Toast.makeText(context, "Please try again", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns true for the camera, gallery and CROP_REQUEST_CODE cases and false otherwise; the
     * CropImage result case reaches the final return false through its break.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CAMERA_REQUEST_CODE:
                // A cancelled capture returns true with no callback and no cleanup.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // A null tempFile makes Uri.fromFile throw, and the catch turns that into
                        // a toast.
                        Uri uri = Uri.fromFile(tempFile);
                        System.out.println("CaptureDebug : CAMERA_REQUEST_CODE file "+ tempFile +" and Uri "+uri.getPath());
                        startCrop(uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (context != null) {
                            Toast.makeText(context, "Please try again", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case GALLERY_REQUEST_CODE:
                // When getData is null the Uri is looked for in the EXTRA_STREAM extra instead.
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri == null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            uri = (Uri) extras.get(Intent.EXTRA_STREAM);
                        }
                    }
                    if (uri != null) {
                        // The File serves only the size log; for a content Uri whose path names no
                        // file, length() is 0 and getFileSize prints "0".
                        File file = new File(uri.getPath());
                        System.out.println("CaptureDebug: original file size "+getFileSize(file.length()));
                        System.out.println("CaptureDebug : GALLERY_REQUEST_CODE file "+ tempFile +" and Uri "+uri.getPath());
                        startCrop(uri);
                    } else {
                        if (context != null) {
                            Toast.makeText(context, "Failed to load pic from gallery", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    String cropResult = "CropResult [Bitmap w, h = ["+(result.getBitmap() != null ? result.getBitmap().getWidth() : -1)+", "+(result.getBitmap() != null ? result.getBitmap().getHeight() : -1)+"], sampleSize = "+result.getSampleSize()+", rotation"+result.getRotation()+", raw uri ="+result.getUri()+", Uri path ="+result.getUri().getPath()+", cropRect ="+result.getCropRect()+", cropPoints ="+Arrays.toString(result.getCropPoints())+"]";
                    System.out.println("CaptureDebug : cropResult "+cropResult);
                    // From here tempFile names the cropped output, so the callback and any
                    // deletion apply to it rather than to the camera file.
                    tempFile = new File(result.getUri().getPath());
                    System.out.println("CaptureDebug: cropped file size "+getFileSize(tempFile.length()));
                    // A failed decode gives null and nothing is delivered.
                    Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                    if (bitmap != null) {
                        deliverBitmap(bitmap);
                    }
                }
                break;
            case CROP_REQUEST_CODE:
                // Prefers a bitmap in the "data" extra, then decodes tempFile; if both fail,
                // deliverBitmap gets null and shows its failure toast.
                if (data != null) {
                    Bundle extras = data.getExtras();
                    Bitmap photo = null;
                    if(extras !=  null) {
                        photo = extras.getParcelable("data");
                    }
                    if(photo == null && tempFile != null) {
                        photo = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                    }
                    deliverBitmap(photo);
                }
                return true;
        }
        return false;
    }

    /**
     * Formats a byte count with 1024-based units: digitGroups is the floor of log base 1024, e.g.
     * 1536 gives 1.058 → 1 and 1536/1024 = 1.5 → "1.5 KB", while 1000 gives 0 → "1,000 B". Zero or
     * negative sizes return "0".
     */
    public static String getFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // digitGroups stays within the five units only for sizes below 1024^5 bytes.
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Turns the bitmap into JPEG bytes at quality 100, passes them with tempFile to the callback,
     * then deletes tempFile once if deleteTempFile is set.
     */
    private void deliverBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Either side over 256 forces 256x256 for both, so 400x300 becomes 256x256 while
            // 200x150 keeps its size.
            if(width > 256 || height > 256) {
                height = width = 256;
            }

            byte[] data = BitmapUtils.toJpegImageBytes(bitmap, width, height, 100);
            if (callback != null) {
                callback.onImagePickerResult(data, tempFile);
            }
        } else {
            Toast.makeText(context, "Failed to read picture!", Toast.LENGTH_LONG).show();
        }

        // Deletion runs after the callback returns, so the callback can still read the file;
        // clearing the flag first limits it to one delivery.
        if (deleteTempFile) {
            deleteTempFile = false;
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * Receives the JPEG bytes and the file they came from; that file may be deleted right after
     * this returns when deleteTempFile was set.
     */
    public interface CropResultCallback {
        void onImagePickerResult(byte[] data, File tempFile);
    }
}
