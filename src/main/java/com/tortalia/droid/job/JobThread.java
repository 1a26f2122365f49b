/*
 * Builds its dispatcher on its own looper thread and bridges calls made before that thread is
 * ready. The constructor starts the thread. onReady, on the new thread, creates the dispatcher and
 * replays held jobs while holding the pending lock. enqueue checks for the dispatcher under the
 * same lock, so each early job is either held and replayed or delivered directly. shutdown quits
 * the looper, which leads to onQuit clearing the queues.
 */
package com.tortalia.droid.job;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import com.tortalia.mobile.job.IAsyncJob;

/**
 * Worker on its own background looper thread. The dispatcher is only created in onReady; jobs
 * enqueued before then are held and handed to it there, while other calls find it null.
 */
final class JobThread extends LooperThread implements JobWorker {
    private volatile JobDispatcher dispatcher;
    private final List<IAsyncJob> pending = new ArrayList<IAsyncJob>();
    private JobRouter router;
    private int maxParallel;
    /**
     * Kept so that a flag set before onReady reaches the dispatcher once it exists.
     */
    private boolean debug;

    JobThread(String threadName, JobRouter router, int maxParallel) {
        super(threadName);

        this.router = router;
        this.maxParallel = maxParallel;
        start();
    }

    @Override
    protected final void onReady() {
        JobDispatcher created = new JobDispatcher(router, Looper.myLooper(), maxParallel);
        synchronized(pending) {
            dispatcher = created;
            for(IAsyncJob job : pending) {
                created.enqueue(job);
            }
            pending.clear();
        }
        setLogProcessing(debug);
    }

    @Override
    protected final void onQuit() {
        dispatcher.clearAll();
    }

    @Override
    public final void enqueue(IAsyncJob job) {
        JobDispatcher current;
        synchronized(pending) {
            current = dispatcher;
            if(current == null) {
                pending.add(job);
                return;
            }
        }
        current.enqueue(job);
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
        this.debug = debug;
        if(dispatcher != null) {
            dispatcher.setDebug(this.debug);
        }
    }

    @Override
    public final Handler getHandler() {
        return dispatcher.getHandler();
    }

    @Override
    public final void shutdown() {
        // quitSafely is available from API 18 and lets messages already due be handled before the
        // looper stops. Older versions fall back to quit, which discards pending messages.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            quitSafely();
        }
        else {
            quit();
        }
    }
}
