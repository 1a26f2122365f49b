/*
 * Downloads an attachment image in a background job, saves it as a JPEG under a "falcontrack"
 * folder on external storage, and records the saved file on the attachment. fireDownloadAttachment
 * posts a DownloadAttachmentJob, whose execute hands off to fireDownloadAttachmentInternal. That
 * method checks the network and starts a BasicImageDownloader; its completion callback writes the
 * bitmap through writeToDisk, whose own callbacks finish the work. Every failure path ends in
 * AttachmentEnricher.syncAborted with its own reason, and success ends in syncStaticMapSuccess
 * after the record update is queued.
 */
package com.velrodor.falcontrack.sync.gateways;

import android.graphics.Bitmap;
import android.os.Environment;

import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.job.BgAsyncJob;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.SyncGateway;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.enricher.AttachmentEnricher;

import java.io.File;
import java.io.IOException;

public class PersistableStaticMapGateway extends SyncGateway
{
    public static final String CLASS_NAME = PersistableStaticMapGateway.class.getName();
    private static final String TAG = "PersistableStaticMapGateway";
    /**
     * Fetched once in the constructor and used only after a bitmap has been saved, to update the
     * attachment record.
     */
    private MessagingDAOFactory mDaoFactory;

    public PersistableStaticMapGateway(INetRequestQueue iNetRequestQueue, IPeriodicPollingPool iPeriodicPollingPool) {
        super(iNetRequestQueue, iPeriodicPollingPool);
        // The cast requires the platform's DAO factory to be a MessagingDAOFactory, or
        // construction throws ClassCastException.
        mDaoFactory =(MessagingDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();
    }

    public void fireDownloadAttachment(AttachmentDTO attachmentDTO){
        // The job keeps the sync_type value it is given here and only downloads when that value is
        // SYNC_TYPE_DOWNLOAD.
        new DownloadAttachmentJob(attachmentDTO.sync_type, attachmentDTO).post();
    }

    private void fireDownloadAttachmentInternal(final AttachmentDTO attachment){
        // Marked SYNC_STATE_SYNCING before the network check, so the state is set even when the
        // download is aborted below.
        attachment.sync_state = AttachmentDTO.SYNC_STATE_SYNCING;
        final int networkType = MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter().getConnectedNetworkType();
        // Background downloads are skipped on a restricted network unless the user asked for them
        if(!attachment.callByUserInteraction && networkType == 0)
        {
            AttachmentEnricher.syncAborted(attachment,"Restricted network..");
            return;
        }

        final BasicImageDownloader downloader = new BasicImageDownloader(new BasicImageDownloader.OnImageLoaderListener() {
            @Override
            public void onError(BasicImageDownloader.ImageError error) {
                AttachmentEnricher.syncAborted(attachment, "Download failed..");
            }

            @Override
            public void onProgressChange(int percent) {
            }

            @Override
            public void onComplete(Bitmap result, final AttachmentDTO downloadedAttachmentDTo) {
                final Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
                final File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + "falcontrack");
                final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + "falcontrack" + File.separator + downloadedAttachmentDTo.attachment_name +"."+mCompressFormat.name().toLowerCase());
                // Rejects names that resolve outside the folder, such as an attachment_name of
                // "../x".
                if (!isInsideFolder(folder, file)) {
                    AttachmentEnricher.syncAborted(downloadedAttachmentDTo, "Invalid attachment name..");
                    return;
                }
                BasicImageDownloader.writeToDisk(file, result,downloadedAttachmentDTo, new BasicImageDownloader.OnBitmapSaveListener() {
                    @Override
                    public void onBitmapSaved(AttachmentDTO attachment) {
                        // Path and size are read from the written file, so they are only known
                        // once the save has succeeded.
                        attachment.attachment_path = file.getPath();
                        attachment.attachment_size = file.length();
                        // The record update is queued before success is reported.
                        mDaoFactory.getAttachmentDAO().updateRecordAsync(attachment);
                        AttachmentEnricher.syncStaticMapSuccess(attachment);
                    }

                    @Override
                    public void onBitmapSaveError(BasicImageDownloader.ImageError error) {
                        System.out.println("Error : " + error);
                        AttachmentEnricher.syncAborted(downloadedAttachmentDTo, "Save failed..");
                    }
                }, mCompressFormat, true);
            }
        });

        downloader.download(attachment,true);
    }

    /**
     * Appending the separator keeps a sibling such as "falcontrack2" from passing a plain prefix
     * test against "falcontrack"; any IOException while resolving paths counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Non-static inner class, so execute can call the enclosing gateway's private download method.
     */
    private final class DownloadAttachmentJob extends BgAsyncJob
    {
        /**
         * Captured when the job is created, so later changes to the attachment's sync_type do not
         * change what this job does.
         */
        private int syncType;
        private AttachmentDTO attachment;

        DownloadAttachmentJob(int syncType, AttachmentDTO attachment){
            this.syncType = syncType;
            this.attachment = attachment;
        }

        @Override
        public void execute() {
            // -1 and any value other than SYNC_TYPE_DOWNLOAD do nothing.
            if(syncType == -1)
                return;
            if(syncType == AttachmentDTO.SYNC_TYPE_DOWNLOAD){
                fireDownloadAttachmentInternal(attachment);
            }
        }
    }
}
