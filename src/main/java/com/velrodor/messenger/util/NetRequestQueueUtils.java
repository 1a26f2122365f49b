package com.velrodor.messenger.util;

import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.ISyncAdapter;

/**
 * It will remove all Read Requests (online) and forcefully pause the queue processing
 * Also  you can forcefully pause and resume the NetRequestQueue processing thread
 *
 */
public class NetRequestQueueUtils {
    /**
     ** Forcefully pause the NetRequestQueue processing thread
     */
    public static void forcePauseNetRequestQueue() {
        // The adapter or its queue may be absent, and pausing is then a no-op.
        ISyncAdapter mSyncAdapter = MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter();

        if (mSyncAdapter != null && mSyncAdapter.getNetRequestQueue() != null) {
            mSyncAdapter.getNetRequestQueue().pauseQueues();
        }
    }

    /**
     ** It removes the forced pause on the NetRequestQueue processing thread
     */
    public static void removeForcePauseOnNetRequestQueue() {
        // The adapter or its queue may be absent, and resuming is then a no-op.
        ISyncAdapter mSyncAdapter = MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter();

        if (mSyncAdapter != null && mSyncAdapter.getNetRequestQueue() != null) {
            mSyncAdapter.getNetRequestQueue().resumeQueues();
        }
    }


    /**
     * @param mSyncAdapter It removes all CRUDROperation - 'R' (Online Read Requests) from NetRequestQueue.
     *                     After removing all the Read requests, the sync queue is paused.
     */
    public static void removeReadRequests(ISyncAdapter mSyncAdapter) {
        if (mSyncAdapter == null || mSyncAdapter.getNetRequestQueue() == null) {
            return;
        }
        INetRequestQueue netRequestQueue = mSyncAdapter.getNetRequestQueue();

        //periodic read polling...
        mSyncAdapter.getPeriodicPollingPool().clearPool();
        //clear pending read requests
        netRequestQueue.pauseQueues();
        // Polling is cleared and the queues are paused before 'R' requests are removed. Reordering
        // could let reads run or be queued again during removal.
        netRequestQueue.removeNetRequestsByCRUDOperation(NetRequestDTO.CRUD_OPERATION_READ);
        //resume the queues, then pause the sync queue
        netRequestQueue.resumeQueues();
        // All queues end resumed except the sync queue, which stays paused until something resumes
        // it.
        netRequestQueue.pauseSyncQ();
    }
}
