/*
 * Adapts the JobWorker calls to a JobDispatcher built on a looper supplied by the caller, with no
 * thread of its own. Every method delegates directly. abort calls resumeJob, setLogProcessing sets
 * the debug flag, and shutdown empties the queues without stopping the looper.
 */
package com.tortalia.droid.job;

import android.os.Handler;
import android.os.Looper;

import com.tortalia.mobile.job.IAsyncJob;

final class JobLooperDispatcher implements JobWorker {
    private JobDispatcher dispatcher;
    private JobRouter router;
    private Looper looper;
    private int maxParallel;

    JobLooperDispatcher(JobRouter router, Looper looper, int maxParallel) {
        this.router = router;
        this.looper = looper;
        this.maxParallel = maxParallel;

        // Built at once because the looper already exists, so every call can reach the dispatcher
        // immediately.
        dispatcher = new JobDispatcher(this.router, this.looper, this.maxParallel);
    }

    @Override
    public final void enqueue(IAsyncJob job) {
        dispatcher.enqueue(job);
    }

    @Override
    public final void abort(IAsyncJob job) {
        dispatcher.resumeJob(job);
    }

    @Override
    public final void cancelFamily(String familyName) {
        dispatcher.cancelFamily(familyName);
    }

    @Override
    public final void cancel(IAsyncJob job) {
        dispatcher.cancel(job);
    }

    @Override
    public final void setLogProcessing(boolean debug) {
        dispatcher.setDebug(debug);
    }

    @Override
    public final Handler getHandler() {
        return dispatcher.getHandler();
    }

    @Override
    public final void shutdown() {
        dispatcher.clearAll();
    }
}
