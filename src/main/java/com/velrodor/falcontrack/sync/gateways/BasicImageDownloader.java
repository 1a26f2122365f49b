/*
 * Downloads an attachment's image and writes bitmaps to files, each on an AsyncTask run on the
 * shared thread pool. download opens attachment_url, reads the whole body into memory, decodes it
 * with BitmapFactory, and reports progress, the bitmap or an ImageError to the listener given to
 * the constructor. writeToDisk is static and takes its own listener; its background step returns
 * an ImageError, or null on success, which onPostExecute turns into one of the two callbacks. Both
 * listeners are called from AsyncTask's main-thread callbacks.
 */
package com.velrodor.falcontrack.sync.gateways;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.velrodor.messenger.sync.dtos.AttachmentDTO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an attachment's image from its attachment_url and decodes it, and writes bitmaps to
 * files, each on a background task. The listeners are told on the main thread.
 */
public class BasicImageDownloader {

    /**
     * Each method is called on the main thread, from onProgressUpdate or onPostExecute.
     */
    public interface OnImageLoaderListener {
        void onError(ImageError error);

        /**
         * percent runs from 0 to 100 as bytes arrive.
         */
        void onProgressChange(int percent);

        void onComplete(Bitmap result, AttachmentDTO attachment);
    }

    public interface OnBitmapSaveListener {
        void onBitmapSaved(AttachmentDTO attachment);

        void onBitmapSaveError(ImageError error);
    }

    /**
     * The cause is null when the failure had no exception, such as a bad status or undecodable
     * data.
     */
    public static final class ImageError extends Exception {
        ImageError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final OnImageLoaderListener listener;

    public BasicImageDownloader(OnImageLoaderListener listener) {
        this.listener = listener;
    }

    /**
     * With displayProgress the listener hears the percentage read, when the server sends the length.
     */
    public void download(final AttachmentDTO attachment, final boolean displayProgress) {
        new AsyncTask<Void, Integer, Bitmap>() {
            // Set by doInBackground on each failing path and read in onPostExecute when the bitmap
            // is null.
            private ImageError error;

            @Override
            protected Bitmap doInBackground(Void... params) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(attachment.attachment_url).openConnection();
                    // Sixty seconds each for connecting and for every read; a timeout surfaces as
                    // an IOException below.
                    connection.setConnectTimeout(60000);
                    connection.setReadTimeout(60000);
                    int code = connection.getResponseCode();
                    // Any status other than 200, such as 404, ends the task without reading the
                    // body.
                    if (code != HttpURLConnection.HTTP_OK) {
                        error = new ImageError("HTTP " + code + " for " + attachment.attachment_url, null);
                        return null;
                    }
                    int length = connection.getContentLength();
                    // getContentLength gives -1 when the server sends no length, so the buffer
                    // then starts at 8192 bytes; a 50000-byte body starts at 50000.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(length, 8192));
                    InputStream in = connection.getInputStream();
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            bytes.write(buffer, 0, n);
                            if (displayProgress && length > 0) {
                                // 100L keeps the product in long: 30 MB times 100 would overflow
                                // an int. With 4096 of 16384 bytes read, 25 is published.
                                publishProgress((int) (bytes.size() * 100L / length));
                            }
                        }
                    } finally {
                        in.close();
                    }
                    // decodeByteArray returns null when the bytes are not an image it can decode.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
                    if (bitmap == null) {
                        error = new ImageError("Not an image: " + attachment.attachment_url, null);
                    }
                    return bitmap;
                } catch (IOException e) {
                    error = new ImageError("Download failed: " + attachment.attachment_url, e);
                    return null;
                } finally {
                    // Runs after every path, including the early return on a bad status.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Integer... percent) {
                listener.onProgressChange(percent[0]);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null bitmap means error holds the reason, set on whichever path failed.
                if (bitmap != null) {
                    listener.onComplete(bitmap, attachment);
                } else {
                    listener.onError(error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Compresses the bitmap into the file at full quality, making its folder when missing. An
     * existing file is replaced only when replace is true, else it is an error.
     */
    public static void writeToDisk(final File file, final Bitmap bitmap, final AttachmentDTO attachment,
                                   final OnBitmapSaveListener listener, final Bitmap.CompressFormat format,
                                   final boolean replace) {
        new AsyncTask<Void, Void, ImageError>() {
            @Override
            protected ImageError doInBackground(Void... params) {
                // With replace false, an existing file is an error before the folder or file is
                // touched.
                if (file.exists() && !replace) {
                    return new ImageError("File exists: " + file, null);
                }
                File folder = file.getParentFile();
                // getParentFile is null for a bare file name, which skips making a folder; mkdirs
                // returning false is an error only when the folder still isn't a directory.
                if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                    return new ImageError("Cannot make folder: " + folder, null);
                }
                try {
                    OutputStream out = new FileOutputStream(file);
                    try {
                        // Quality 100 matters only for lossy formats such as JPEG; PNG ignores it.
                        if (!bitmap.compress(format, 100, out)) {
                            return new ImageError("Cannot compress to " + format, null);
                        }
                    } finally {
                        // The stream is closed even when compress fails; an IOException from close
                        // is caught below.
                        out.close();
                    }
                    // null tells onPostExecute that the file was written.
                    return null;
                } catch (IOException e) {
                    return new ImageError("Cannot write " + file, e);
                }
            }

            @Override
            protected void onPostExecute(ImageError error) {
                if (error == null) {
                    listener.onBitmapSaved(attachment);
                } else {
                    listener.onBitmapSaveError(error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
