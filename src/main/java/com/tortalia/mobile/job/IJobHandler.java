package com.tortalia.mobile.job;

import com.tortalia.core.objectflavor.IVanilaObject;

/**
 * Runs, queues and cancels jobs posted through JobManager.
 */
public interface IJobHandler extends IVanilaObject {
    public <J extends IAsyncJob> void doJob(final J job);

    /**
     * Used by postCancelled for jobs already cancelled.
     */
    public <J extends IAsyncJob> void doCancelledJob(final J job);

    /**
     * AsyncJob.cancel calls this while holding the job's lock.
     */
    public <J extends IAsyncJob> void cancelJob(final J job);

    /**
     * implement using filter as we have objects which can run in tandem/parallel
     * @param jobFamily
     */
    public void cancelJobsByFamily(final String jobFamily);

    public void doQuit();
}
