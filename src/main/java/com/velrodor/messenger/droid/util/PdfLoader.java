/*
 * Renders the first page of a PDF attachment into a downscaled thumbnail off the calling thread.
 * load wraps its arguments in a render job and hands it to the shared job handler. execute opens
 * the attachment file with Pdfium and rasterizes page 0. It re-decodes the image sampled toward
 * the target view's size and stores the Base64 result and page count on the attachment. finish
 * then refreshes views bound to that attachment, and the view is held weakly so a pending job does
 * not keep it reachable.
 */
package com.velrodor.messenger.droid.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import com.tortalia.droid.imageloader.ImageProcessingUtil;
import com.tortalia.droid.util.BitmapUtils;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.job.AsyncJob;
import com.tortalia.mobile.job.JobManager;
import com.tortalia.mobile.util.BinderUtil;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PdfLoader {

    /**
     * this
     * is
     * load
     * PDF
     * file
     * as
     * image
     * title
     */
    public static void load(
            Context context,
            Uri pdfFile,
            AttachmentDTO attachment,
            ImageView imageView) {

        PdfRenderJob job = new PdfRenderJob(
                context,
                pdfFile,
                attachment,
                new WeakReference<>(imageView));

        JobManager.getJobHandler().doJob(job);
    }

    /**
     * small
     * async
     * job
     * to
     * render
     * bitmap
     * in
     * background
     */
    private static final class PdfRenderJob extends AsyncJob {

        private Context context;

        private Uri pdfFile;

        private AttachmentDTO attachment;

        /**
         * Checked in execute before the view is used; if it has been cleared, the job closes the
         * document and returns with no thumbnail.
         */
        private WeakReference<ImageView> imageView;

        PdfRenderJob(Context context,
                     Uri pdfFile,
                     AttachmentDTO attachment,
                     WeakReference<ImageView> imageView) {
            this.context = context;
            this.pdfFile = pdfFile;
            this.attachment = attachment;
            this.imageView = imageView;
        }

        @Override
        public final void execute() {

            PdfiumCore pdfiumCore = new PdfiumCore(this.context);

            PdfDocument pdfDocument = null;

            try {

                // A missing file raises IOException, which the catch below handles, so the
                // attachment is left unchanged.
                File attachmentFile = new File(attachment.attachment_path);

                if (!attachmentFile.exists()) {
                    throw new IOException(attachment.human_readable_file_name + " is not exist");
                }

                Uri pdfUri = Uri.fromFile(attachmentFile);

                ParcelFileDescriptor parcelFileDescriptor = this.context.getContentResolver().openFileDescriptor(pdfUri, "r");

                pdfDocument = pdfiumCore.newDocument(parcelFileDescriptor);

                pdfiumCore.openPage(pdfDocument, 0);

                int pageCount = pdfiumCore.getPageCount(pdfDocument);

                int pageWidthPoint = pdfiumCore.getPageWidthPoint(pdfDocument, 0);
                int pageHeightPoint = pdfiumCore.getPageHeightPoint(pdfDocument, 0);

                // The document is already open here, so this early return must close it itself
                // because the catch block does not run.
                if (imageView.get() == null) {
                    pdfiumCore.closeDocument(pdfDocument);
                    return;
                }

                // The view's current size is the target the sample size is computed against.
                int viewWidth = imageView.get().getWidth();
                int viewHeight = imageView.get().getHeight();

                // One pixel per PDF point: a 612x792-point page gives a 612x792 ARGB_8888 bitmap
                // of 4 bytes per pixel, about 1.9 MB.
                Bitmap bitmap = Bitmap.createBitmap(pageWidthPoint, pageHeightPoint, Bitmap.Config.ARGB_8888);

                pdfiumCore.renderPageBitmap(pdfDocument, bitmap, 0, 0, 0, pageWidthPoint, pageHeightPoint);

                pdfiumCore.closeDocument(pdfDocument); // important!
                // Cleared so the catch block cannot close the same document a second time if a
                // later step throws.
                pdfDocument = null;

                // load an
                // image
                // to
                // run
                // through
                // the
                // decoder

                BitmapFactory.Options options = new BitmapFactory.Options();

                // The first decode pass only fills in the image dimensions, which
                // calculateInSampleSize compares with the view size.
                options.inJustDecodeBounds = true;

                // The full-size bitmap is turned into encoded bytes so BitmapFactory can decode it
                // again with sampling.
                byte[] bytes = BitmapUtils.toJpegImageBytes(bitmap, pageWidthPoint, pageHeightPoint, 100);


                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // Calculate inSampleSize
                options.inSampleSize = ImageProcessingUtil.calculateInSampleSize(options, viewWidth, viewHeight);

                // Decode bitmap
                // with
                // inSampleSize
                // set
                options.inMutable = true;
                options.inJustDecodeBounds = false;

                // The second pass decodes pixels at the chosen sample size; with inSampleSize 2, a
                // 612x792 page becomes 306x396.
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

                bytes = BitmapUtils.toJpegImageBytes(bitmap, 0, 0, 100);

                attachment.thumbnail = MobilePlatformFactoryLocator.getMobilePlatformFactory().getStringUtils().toBase64(bytes);

                attachment.page_count = pageCount;

            } catch (Exception ex) {
                // Only set while a document is open, so this closes it when a step between opening
                // and closing threw.
                if (pdfDocument != null) {
                    pdfiumCore.closeDocument(pdfDocument);
                }
                if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()) {
                    System.out.println("BitmapDebug : error");
                }
                ex.printStackTrace();
            }
        }

        @Override
        public final void finish() {

            // execute writes page_count only after the thumbnail, so a failed or skipped render
            // leaves it unchanged and the refresh depends on that value.
            if (attachment.page_count > 0) {
                BinderUtil.refreshItemViews(attachment);
            }

        }
    }
}
