package com.tortalia.droid.job;

import android.os.Handler;

import com.tortalia.mobile.job.IAsyncJob;

/**
 * Contract for a named worker that JobRouter creates and stores under a routing key.
 */
interface JobWorker
{
    void enqueue(IAsyncJob job);

    void cancel(IAsyncJob job);

    void cancelFamily(String jobFamily);

    void shutdown();

    /**
     * JobRouter posts job notifications through this handler.
     */
    Handler getHandler();

    /**
     * Enable or disable log processing
     * @param enabled true to enable
     */
    void setLogProcessing(boolean enabled);

    /**
     * Handles a cancelled job.
     * @param job the cancelled job
     */
    void abort(IAsyncJob job);
}
