/*
 * Stand-in for Android-Image-Cropper's CropImageActivity (not served; declared in the manifest): the real
 * one lets the user move a crop frame. This one, with no screen of its own, takes the largest centred crop
 * of the asked aspect ratio (the whole image when none is asked), writes it as JPEG at the asked quality to
 * the output Uri (its folder made when missing; a new file in the cache folder when none is given) and
 * finishes with RESULT_OK and that Uri;
 * RESULT_CANCELED when the image can't be read or written.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    // the decoded image's longer side stays under this, as the real one samples down large images
    private static final int MAX_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        try {
            Uri source = request.getParcelableExtra(CropImage.EXTRA_SOURCE);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(source, options);
            int sampleSize = 1;
            while (options.outWidth / sampleSize > MAX_SIDE || options.outHeight / sampleSize > MAX_SIDE) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap = decode(source, options);
            if (bitmap == null) {
                throw new IOException("not an image: " + source);
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int aspectX = request.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
            int aspectY = request.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
            if (aspectX > 0 && aspectY > 0) {
                if (width * aspectY > height * aspectX) {
                    width = height * aspectX / aspectY;
                } else {
                    height = width * aspectY / aspectX;
                }
            }
            int left = (bitmap.getWidth() - width) / 2;
            int top = (bitmap.getHeight() - height) / 2;
            Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, width, height);

            Uri output = request.getParcelableExtra(CropImage.EXTRA_OUTPUT);
            if (output == null || output.equals(Uri.EMPTY)) {
                output = Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));
            }
            OutputStream out;
            if ("file".equals(output.getScheme())) {
                File file = new File(output.getPath());
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
            } else {
                out = getContentResolver().openOutputStream(output);
            }
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, request.getIntExtra(CropImage.EXTRA_QUALITY, 90), out);
            } finally {
                out.close();
            }

            Intent result = new Intent();
            result.putExtra(CropImage.EXTRA_RESULT_URI, output);
            result.putExtra(CropImage.EXTRA_RESULT_RECT, new Rect(left * sampleSize, top * sampleSize,
                    (left + width) * sampleSize, (top + height) * sampleSize));
            result.putExtra(CropImage.EXTRA_RESULT_SAMPLE_SIZE, sampleSize);
            setResult(RESULT_OK, result);
        } catch (IOException e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Bitmap decode(Uri source, BitmapFactory.Options options) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
