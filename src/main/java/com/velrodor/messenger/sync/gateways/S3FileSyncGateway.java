/*
 * Uploads message attachments to S3 and downloads them through the AmazonS3Gateway singleton, and
 * reports each outcome through AttachmentEnricher. The public fire and cancel calls, S3 error
 * callbacks and most state callbacks are posted as SyncDispatchJob jobs. Each job calls the
 * matching internal method. IN_PROGRESS state changes and progress callbacks run inline. mSyncMap
 * ties each S3 transfer id to its AttachmentDTO. The same id is stored as a string in
 * third_party_sync_handle and saved through the attachment DAO, so a callback whose id is missing
 * from the map can recover the DTO from the database. Map entries are dropped when a transfer
 * completes, is cancelled, fails, or errors past its retries.
 */
package com.velrodor.messenger.sync.gateways;

import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.tortalia.core.IStringUtils;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.job.BgAsyncJob;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.SyncGateway;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.enricher.AttachmentEnricher;
import com.velrodor.messenger.sync.util.AmazonS3Gateway;
import com.velrodor.messenger.sync.util.AttachmentSaveUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

public class S3FileSyncGateway extends SyncGateway implements TransferListener {
    public static final String CLASS_NAME = S3FileSyncGateway.class.getName();
    private static final String TAG = S3FileSyncGateway.class.getSimpleName();
    /**
     * Shared by the fire paths and the S3 callbacks; the key is the transfer id returned by
     * AmazonS3Gateway.
     */
    private IGenericMap<Integer, AttachmentDTO> mSyncMap;
    /**
     * Resolved when the instance is built; the cast assumes the platform's DAO factory is a
     * MessagingDAOFactory.
     */
    private MessagingDAOFactory mDaoFactory = (MessagingDAOFactory)MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();

    public S3FileSyncGateway(INetRequestQueue requestQueue, IPeriodicPollingPool pool) {
        super(requestQueue, pool);
        loadMap();
    }

    private void loadMap() {
        mSyncMap = MobilePlatformFactoryLocator.getMobilePlatformFactory().newMap();
    }

    /**
     * Returns true only when the DTO is already a map value (by AttachmentDTO equality) and S3
     * reports its stored handle as in progress for this listener. A running transfer whose DTO is
     * missing from the map is re-registered and counts as true. For example, handle "7" with
     * transfer 7 running and an empty map gives put(7, dto) and true. A non-running non-negative
     * handle is released in the gateway. A null handle becomes -1, and a non-numeric handle throws
     * NumberFormatException.
     */
    private boolean isSyncingWithExistingId(AttachmentDTO dto) {
        boolean mapExists = mSyncMap.containsValue(dto);
        int id = dto.third_party_sync_handle != null ? Integer.parseInt(dto.third_party_sync_handle) : -1;
        boolean entryExists = AmazonS3Gateway.getInstance().isTransferInProgress(id, this);
        if (entryExists) {
            //if map did not exist but entry does, add entry.
            if(!mapExists) {
                mSyncMap.put(id, dto);
                mapExists = true;
            }
        } else if(id >= 0){
            AmazonS3Gateway.getInstance().deleteId(id);
        }
        return mapExists && entryExists;
    }

    // make a local copy of file
    private boolean copyUploadingAttachmentAndSave(AttachmentDTO dto) {
        // The source file is captured before the fields are rewritten, because attachment_path is
        // cleared and rebuilt from the uuid name by AttachmentEnricher.enrich.
        File source = new File(dto.attachment_path);

        // keep a non-uuid name as the human readable file name
        if(!MobilePlatformFactoryLocator.getMobilePlatformFactory().getUUIDGenerator().isUUID(dto.attachment_name))
            dto.human_readable_file_name = dto.attachment_name;

        // new name as uuid, important step
        dto.attachment_name = dto.attachment_uuid;
        // The mkdirs step below relies on enrich setting attachment_path again; if it stays null,
        // constructing the File fails.
        dto.attachment_path = null; //recreate from uuid

        AttachmentEnricher.enrich(dto);

        // the local folder is made before the first copy into it
        new File(dto.attachment_path).getParentFile().mkdirs();
        // With doNotCopy set, the DTO is still renamed to its uuid path but no bytes are copied,
        // and the method reports success.
        if(!dto.doNotCopy)
            return AttachmentSaveUtil.copyFile(source, new File(dto.attachment_path), dto.mime_type);

        return true;
    }

    /**
     * Both fire methods post the same job keyed by dto.sync_type, so the work done follows
     * sync_type rather than the method called. A value other than UPLOAD or DOWNLOAD does nothing.
     */
    public void fireDownloadAttachment(AttachmentDTO dto) {
        new SyncDispatchJob(dto.sync_type, dto).post();
    }

    private void fireDownloadAttachmentInternal(AttachmentDTO dto) {
        // Set before the checks, so an already-running or aborted download still leaves sync_state
        // at SYNCING.
        dto.sync_state = AttachmentDTO.SYNC_STATE_SYNCING;
        if (isSyncingWithExistingId(dto))
            return;

        //Skip automatic downloads on a restricted network
        int networkType = MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter().getConnectedNetworkType();
        // Requests started by the user go ahead on any network type; only automatic ones are held
        // back on type 0.
        if(!dto.callByUserInteraction && networkType == 0) {
            onSyncAborted(dto, "Restricted network..");
            return;
        }

        // Extension examples: a mime type of "image/png" gives ".png", a bare "pdf" gives ".pdf",
        // and a null mime type keeps ".jpg".
        String fileExtension = ".jpg";
        if(dto.mime_type != null) {
            IStringUtils stringUtils = MobilePlatformFactoryLocator.getMobilePlatformFactory().getStringUtils();
            fileExtension = stringUtils.isXContainsY(dto.mime_type,"/") ? "."+stringUtils.splitXWithY(dto.mime_type,"/").get(1) : "."+dto.mime_type;
        }
        // The returned id becomes both the map key and the stored handle. The DAO update persists
        // it so later callbacks can find the record through getRecordByThirdPartyHandle.
        int id = AmazonS3Gateway.getInstance().download(dto.attachment_uuid, fileExtension, S3FileSyncGateway.this);
        dto.third_party_sync_handle = String.valueOf(id);
        mSyncMap.put(id, dto);
        mDaoFactory.getAttachmentDAO().updateRecordAsync(dto);
    }

    public void fireUploadAttachment(AttachmentDTO dto) {
        new SyncDispatchJob(dto.sync_type, dto).post();
    }

    private void fireUploadAttachmentInternal(AttachmentDTO dto) {
        System.out.println("S3FileSyncGateway : fireUploadAttachmentInternal  url : " + dto.attachment_url + ", path = "+dto.attachment_path);
        dto.sync_state = AttachmentDTO.SYNC_STATE_SYNCING;
        if (isSyncingWithExistingId(dto)) {
            System.out.println("S3FileSyncGateway : fireUploadAttachmentInternal - case0  url : " + dto.attachment_url + ", path = "+dto.attachment_path);
            return;
        }

        //Skip automatic uploads on a restricted network
        int networkType = MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter().getConnectedNetworkType();
        if(!dto.callByUserInteraction && networkType == 0) {
            onSyncAborted(dto, "Restricted network..");
            return;
        }

        // Image types are matched by substring and copied under the uuid name before upload, so S3
        // receives the local copy. Other types upload from the original path first and copy
        // afterwards, and the copy's result is ignored.
        if (dto.mime_type != null && (dto.mime_type.contains("jpg") || dto.mime_type.contains("jpeg") || dto.mime_type.contains("png") || dto.mime_type.contains("webp"))) {
            boolean isOk = true;
            if(!dto.attachment_name.contains(dto.attachment_uuid)) //copy under the uuid name unless already named by it
                isOk = copyUploadingAttachmentAndSave(dto);
            if(!isOk) {
                onSyncAborted(dto, "Failed to upload 2");
            } else {
                try {
                    System.out.println("S3FileSyncGateway : fireUploadAttachmentInternal - case1  url : " + dto.attachment_url + ", path = " + dto.attachment_path);
                    int id = AmazonS3Gateway.getInstance().upload(dto.attachment_path, dto.attachment_uuid, S3FileSyncGateway.this);
                    dto.third_party_sync_handle = String.valueOf(id);
                    mSyncMap.put(id, dto);
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException mentioning "Invalid file" is reported as a
                    // missing attachment; any other exception from the upload call is reported as
                    // "Failed to upload 1".
                    if (e.getMessage() != null && e.getMessage().contains("Invalid file")) {
                        onSyncAborted(dto, "Failed to locate attachment.");
                    } else {
                        e.printStackTrace();
                        onSyncAborted(dto, "Failed to upload 1");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onSyncAborted(dto, "Failed to upload 1");
                }
            }
        } else {
            try {
                System.out.println("S3FileSyncGateway : fireUploadAttachmentInternal - case2  url : " + dto.attachment_url + ", path = "+dto.attachment_path);
                int id = AmazonS3Gateway.getInstance().upload(dto.attachment_path, dto.attachment_uuid, S3FileSyncGateway.this);
                dto.third_party_sync_handle = String.valueOf(id);
                mSyncMap.put(id, dto);
                if(!dto.attachment_name.contains(dto.attachment_uuid)) //keep a local copy under the uuid name
                    copyUploadingAttachmentAndSave(dto);
            } catch (Exception e) {
                e.printStackTrace();
                onSyncAborted(dto, "Failed to upload 3");
            }
        }

        // Reached on every path past the early returns, including the aborted ones in the image
        // branch, so the DTO is saved in whatever state the enricher left it.
        mDaoFactory.getAttachmentDAO().updateRecordAsync(dto);
    }

    /**
     * Runs inline rather than through a job and publishes the completion event without checking
     * the delete's result. The event is keyed by the AttachmentDTO class name and the attachment
     * uuid.
     */
    public void fireDeleteAttachment(AttachmentDTO dto) {
        AmazonS3Gateway.getInstance().delete(dto.attachment_uuid);
        NetResponseProcessingCompletedEvent event = new NetResponseProcessingCompletedEvent();
        event.mRequestType = AttachmentDTO.CLASS_NAME;
        event.mContainedObjectUniqueId = dto.attachment_uuid;
        event.mProcessedResultDTO = dto;
        PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(event);
    }

    public void cancelSync(AttachmentDTO dto) {
        new SyncDispatchJob(false, dto, true).post();
    }

    /**
     * Takes the DTO's own handle, or else the handle of an equal DTO already in the map. With no
     * handle anywhere, nothing happens. The DTO is re-registered under the handle when absent so
     * the CANCELED path can find it. A transfer already marked cancelled is driven through
     * onStateChanged directly, which posts another job. Otherwise S3 is asked to cancel and its
     * CANCELED callback finishes the work.
     */
    private void cancelSyncInternal(AttachmentDTO dto) {
        String syncKeyStr = dto.third_party_sync_handle;
        if(syncKeyStr == null) {
            IGenericList<AttachmentDTO> values = mSyncMap.getValues();
            int idx = values.indexOf(dto);
            if(idx >= 0 && values.get(idx) != null)
                syncKeyStr = values.get(idx).third_party_sync_handle;
        }
        if(syncKeyStr != null) {
            if(mSyncMap.getValues().indexOf(dto) == -1)
                mSyncMap.put(Integer.parseInt(syncKeyStr), dto);
            if(AmazonS3Gateway.getInstance().isCancelled(Integer.parseInt(syncKeyStr)))
                onStateChanged(Integer.parseInt(syncKeyStr), TransferState.CANCELED);
            else
                AmazonS3Gateway.getInstance().cancel(Integer.parseInt(syncKeyStr),S3FileSyncGateway.this);
        }
    }

    @Override
    public void onError(int id, Exception ex) {
        Log.e(TAG, "Error for " + id, ex);
        ex.printStackTrace();

        // Error handling is deferred to a job so it is serialised with the other dispatches on the
        // same path.
        new SyncDispatchJob(id, ex).post();
    }

    /**
     * Unknown ids are ignored. A FileNotFoundException cause returns early, keeping the entry and
     * reporting nothing. An AmazonClientException is retried while retried_count is 0, 1 or 2,
     * incrementing it and setting retrying, which also keeps a later FAILED state from reporting.
     * At a count of 3, and for any other exception, the entry is removed and failure type 3 is
     * reported.
     */
    private void onErrorInternal(int id, Exception ex) {
        AttachmentDTO dto = mSyncMap.get(id);
        if(dto == null)
            return;
        dto.third_party_sync_handle = String.valueOf(id);
        if (ex.getCause() != null && ex.getCause() instanceof FileNotFoundException) {
            return;
        } else {
            if (ex instanceof AmazonClientException) {
                if (dto.retried_count < 3) {
                    dto.retried_count = dto.retried_count + 1;
                    dto.retrying = true;
                    AttachmentEnricher.syncRetrying(dto);
                    return;
                }
            }
        }
        mSyncMap.remove(id);
        onSyncFailure(dto, 3, ex.getMessage());
    }

    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        String.format("onProgressChanged: %d, total: %d, current: %d", id, bytesTotal, bytesCurrent);
        String.format(Locale.getDefault(), "onProgressChanged: %d, total: %d, current: %d", id, bytesTotal, bytesCurrent);

        // On a map miss the DTO is looked up by its handle string in the DAO and cached again, so
        // later callbacks for the id hit the map.
        AttachmentDTO dto = mSyncMap.get(id);
        if(dto == null) {
            dto = mDaoFactory.getAttachmentDAO().getRecordByThirdPartyHandle(String.valueOf(id));
            if (dto != null)
                mSyncMap.put(id, dto);
            else
                return;
        }

        // Handle backfilled so onSyncSuccess and the other terminal helpers can parse it.
        if(dto.third_party_sync_handle == null) {
            dto.third_party_sync_handle = String.valueOf(id);
        }
        onSyncProgress(dto, bytesTotal, bytesCurrent);
    }

    @Override
    public void onStateChanged(int id, TransferState state) {
        // IN_PROGRESS is handled inline, where it only may post a start-notice job; every other
        // state is posted as a job.
        if (state == TransferState.IN_PROGRESS) {
            onStateChangeInternal(id, state);
            return;
        } else {
            new SyncDispatchJob(id, state).post();
        }
    }

    private void onStateChangeInternal(int id, TransferState state) {
        String.format("onStateChanged: %d, %s", id, state);

        AttachmentDTO dto = mSyncMap.get(id);
        if(dto == null) {
            dto = mDaoFactory.getAttachmentDAO().getRecordByThirdPartyHandle(String.valueOf(id));
            if (dto != null)
                mSyncMap.put(id, dto);
            else
                return;
        }

        if(dto.third_party_sync_handle == null) {
            dto.third_party_sync_handle = String.valueOf(id);
        }

        // WAITING_FOR_NETWORK is reported as an abort with a null reason, and the map entry is
        // kept for the transfer to resume.
        if (state == TransferState.WAITING_FOR_NETWORK) {
            onSyncAborted(dto, null);
            return;
        }
        if (state == TransferState.IN_PROGRESS) {
            // Only DTOs at YET_TO_SYNC or SYNC_AWAITING get a start notice; both fire paths set SYNCING first.
            if(dto.sync_state == AttachmentDTO.SYNC_STATE_YET_TO_SYNC || dto.sync_state == AttachmentDTO.SYNC_STATE_SYNC_AWAITING) {
                dto.retrying = false;
                new SyncDispatchJob(true, dto, false).post();
            }
            return;
        }
        if (state == TransferState.COMPLETED) {

            // no size known: fall back to the local file's length
            if(dto.bytesTotal == 0) {
                File file = new File(dto.attachment_path);
                if (file.exists())
                    dto.bytesTotal =  file.length();
                if(dto.bytesTotal <= 0) {
                    onSyncFailure(dto, 3, "S3 failure malfunction by s3");
                } else {
                    onSyncSuccess(dto);
                }
            } else {
                onSyncSuccess(dto);
            }
            mSyncMap.remove(id);
        } else if (state == TransferState.CANCELED) {
            onSyncCancelled(dto);
            mSyncMap.remove(id);
        } else if (state == TransferState.FAILED && !dto.retrying) {
            onSyncFailure(dto, 3, "S3 failure generic");
            mSyncMap.remove(id);
        }
    }

    private void onSyncAborted(AttachmentDTO dto, String reason) {
        System.out.println("S3FileSyncGateway : onSyncAborted  url : " + dto.attachment_url + ", path = "+dto.attachment_path);
        AttachmentEnricher.syncAborted(dto, reason);
    }

    private void onSyncStarted(AttachmentDTO dto) {
        System.out.println("S3FileSyncGateway : onSyncStarted  url : " + dto.attachment_url + ", path = "+dto.attachment_path);
        AttachmentEnricher.syncStarted(dto);
    }

    private void onSyncProgress(AttachmentDTO dto, long bytesTotal, long bytesCurrent) {
    }

    /**
     * Each terminal helper parses third_party_sync_handle to release the id in the gateway before
     * notifying the enricher, so the handle must already be numeric; the callers backfill it
     * first.
     */
    private void onSyncCancelled(AttachmentDTO dto) {
        System.out.println("S3FileSyncGateway : onSyncCancelled  url : " + dto.attachment_url + ", path = "+dto.attachment_path);
        AmazonS3Gateway.getInstance().deleteId(Integer.parseInt(dto.third_party_sync_handle));
        AttachmentEnricher.syncCancelled(dto);
    }

    private void onSyncSuccess(AttachmentDTO dto) {
        System.out.println("S3FileSyncGateway : onSyncSuccess  url : " + dto.attachment_url + ", path = "+dto.attachment_path);
        AmazonS3Gateway.getInstance().deleteId(Integer.parseInt(dto.third_party_sync_handle));
        AttachmentEnricher.syncSuccess(dto);
    }

    private void onSyncFailure(AttachmentDTO dto, int type, String reason) {
        System.out.println("S3FileSyncGateway : onSyncFailure  url : " + dto.attachment_url + ", path = "+dto.attachment_path);
        AmazonS3Gateway.getInstance().deleteId(Integer.parseInt(dto.third_party_sync_handle));
        AttachmentEnricher.syncFailure(dto, type, reason);
    }

    /**
     * A single job carries every dispatch. Action -1 handles cancel, then error, then state, then
     * start notice, in that order of precedence. Action UPLOAD uploads and DOWNLOAD downloads.
     * The fire methods pass sync_type as the action, so any other value does nothing.
     */
    private final class SyncDispatchJob extends BgAsyncJob {

        private AttachmentDTO dto;
        /**
         * -1 marks a job that is not a fire action; execute then falls back to the cancel, error,
         * state and start checks.
         */
        private int action = -1;
        private boolean cancel;
        private int handle;
        private Exception error;
        private TransferState state;
        private boolean notifyStart;

        /**
         * Used for cancel jobs (cancel true) and start-notice jobs (notifyStart true); the action
         * stays -1 so execute takes the first branch.
         */
        SyncDispatchJob(boolean notifyStart, AttachmentDTO dto, boolean cancel) {
            configure(-1, -1, null, notifyStart, null, dto, cancel);
        }

        SyncDispatchJob(int action, AttachmentDTO dto) {
            configure(action, -1, null, false, null, dto, false);
        }

        SyncDispatchJob(int handle, Exception error) {
            configure(-1, handle, error, false, null, null, false);
        }

        SyncDispatchJob(int handle, TransferState state) {
            configure(-1, handle, null, false, state, null,false);
        }

        /**
         * Every constructor goes through here so unused fields get neutral values: -1, null or
         * false. The precedence in execute depends on those neutral values.
         */
        private void configure(int action, int handle, Exception error, boolean notifyStart, TransferState state, AttachmentDTO dto, boolean cancel) {
            this.handle = handle;
            this.error = error;
            this.action = action;
            this.notifyStart = notifyStart;
            this.state = state;
            this.dto = dto;
            this.cancel = cancel;
        }

        @Override
        public final void execute() {
            if(action == -1) {
                if(cancel) {
                    cancelSyncInternal(dto);
                } else if (error != null)
                    onErrorInternal(handle, error);
                else if (state != null)
                    onStateChangeInternal(handle, state);
                else if (notifyStart)
                    onSyncStarted(dto);
            }
            else if(action == AttachmentDTO.SYNC_TYPE_UPLOAD)
                fireUploadAttachmentInternal(dto);
            else if(action == AttachmentDTO.SYNC_TYPE_DOWNLOAD)
                fireDownloadAttachmentInternal(dto);
        }
    }
}
