/*
 * Routes asynchronous jobs to named JobWorker instances and picks the Handler on which a job is
 * notified. The constructor registers four workers: a main-looper dispatcher under ui_job and
 * JobThreads under fg_bg_job, io_job and bg_job. put and register add or replace workers by key.
 * doJob, cancelJob and doCancelledJob choose a worker the same way. A processing thread name is
 * used when a worker is registered under it. Otherwise the type flags are tested in a fixed order,
 * and bg_job takes the rest. Family cancellation, log switching and shutdown go to every
 * registered worker.
 */
package com.tortalia.droid.job;

import android.os.Handler;
import android.os.Looper;

import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.job.IAsyncJob;
import com.tortalia.mobile.job.IJobHandler;

import java.util.HashMap;

public class JobRouter extends VanilaObject implements IJobHandler
{
    /**
     * Keyed by worker name; every routing method looks workers up here by these string keys.
     */
    private HashMap<String, JobWorker> workers = new HashMap<String, JobWorker>();

    /**
     * Key used for network jobs and notifications; no built-in worker has it, so routing there
     * depends on a worker added under this key with put or register.
     */
    public final static String JOB_TYPE_NETWORK = "network_job";

    public JobRouter()
    {
        // UI jobs run on the main looper. bg_job is created with maxParallel 4 and the others with 0.
        workers.put("ui_job", new JobLooperDispatcher(this, Looper.getMainLooper(), 0));
        workers.put("fg_bg_job", new JobThread("fg_bg_job", this, 0));
        workers.put("io_job", new JobThread("io_job", this, 0));
        workers.put("bg_job", new JobThread("bg_job", this, 4));
    }

    /**
     * Any existing worker under the same key, including a built-in one, is replaced. The old
     * worker is not shut down.
     */
    public void put(String workerKey, Looper looper, int maxParallel)
    {
        workers.put(workerKey, new JobLooperDispatcher(this, looper, maxParallel));
    }
    
    /**
     * Creates a JobThread named after its key; like put, it replaces any worker already under that
     * key.
     */
    public void register(final String workerKey, int maxParallel)
    {
        workers.put(workerKey, new JobThread(workerKey, this, maxParallel));
    }


    /**
     * Enables or disables log processing on all workers.
     */
    public void setLogProcessing(boolean on)
    {
        for(JobWorker worker : this.workers.values())
        {
            worker.setLogProcessing(on);
        }
    }

    @Override
    public <J extends IAsyncJob> void doCancelledJob(J job)
    {
        // A job naming a thread with no registered worker skips the flag checks and falls through
        // to bg_job.
        if(job.getProcessOnThread() != null)
        {
            JobWorker worker = workers.get(job.getProcessOnThread());
            if(worker != null)
            {
                worker.abort(job);
                return;
            }
        }else
        {
            // Flags are tested network, IO, foreground, then bg-fg, so a job flagged both IO and
            // foreground goes to io_job.
            if(job.isNetworkJob())
            {
                workers.get(JOB_TYPE_NETWORK).abort(job);
                return;
            }else if(job.isIOJob())
            {
                workers.get("io_job").abort(job);
                return;
            }else if(job.isForegroundJob())
            {
                workers.get("ui_job").abort(job);
                return;
            }else if(job.isBgFgJob())
            {
                workers.get("fg_bg_job").abort(job);
                return;
            }
        }
        // Reached by unflagged jobs and by jobs whose named worker is missing.
        workers.get("bg_job").abort(job);
    }

    /**
     * Uses the same selection as doJob's siblings, calling enqueue on the chosen worker.
     */
    @Override
    public <J extends IAsyncJob> void doJob(J job)
    {
        if(job.getProcessOnThread() != null)
        {
            JobWorker worker = workers.get(job.getProcessOnThread());
            if(worker != null)
            {
                worker.enqueue(job);
                return;
            }
        }else
        {
            if(job.isNetworkJob())
            {
                workers.get(JOB_TYPE_NETWORK).enqueue(job);
                return;
            }else if(job.isIOJob())
            {
                workers.get("io_job").enqueue(job);
                return;
            }else if(job.isForegroundJob())
            {
                workers.get("ui_job").enqueue(job);
                return;
            }else if(job.isBgFgJob())
            {
                workers.get("fg_bg_job").enqueue(job);
                return;
            }
        }
        // A job with no thread name and no type flags, for example, is queued here.
        workers.get("bg_job").enqueue(job);
    }

    /**
     * Cancels jobs by their family name.
     *
     * @param jobFamily the family name
     */
    @Override
    public void cancelJobsByFamily(String jobFamily)
    {
        // Every worker is asked, since jobs of one family may sit in several workers.
        for(JobWorker worker : this.workers.values())
        {
            worker.cancelFamily(jobFamily);
        }
    }

    @Override
    public <J extends IAsyncJob> void cancelJob(J job)
    {
        // An unknown thread name also lands on bg_job, matching where doJob placed the job.
        if(job.getProcessOnThread() != null)
        {
            JobWorker worker = workers.get(job.getProcessOnThread());
            if(worker != null)
            {
                worker.cancel(job);
                return;
            }
        }else
        {
            // Flags are tested in the same order as doJob, so the cancel reaches the worker that
            // queued the job.
            if(job.isNetworkJob())
            {
                workers.get(JOB_TYPE_NETWORK).cancel(job);
                return;
            }else if(job.isIOJob())
            {
                workers.get("io_job").cancel(job);
                return;
            }else if(job.isForegroundJob())
            {
                workers.get("ui_job").cancel(job);
                return;
            }else if(job.isBgFgJob())
            {
                workers.get("fg_bg_job").cancel(job);
                return;
            }
        }
        workers.get("bg_job").cancel(job);
    }
    
    /**
     * Stops all workers.
     */
    @Override
    public void doQuit()
    {
        // Shuts down every registered worker, including ones added by put or register; the map
        // itself is kept.
        for(JobWorker worker : this.workers.values())
        {
            worker.shutdown();
        }
    }

    /**
     * Defaults to ui_job's handler. Only io_job, bg_job, fg_bg_job or the network key redirect it,
     * so a notify name added through register still gets the ui_job handler.
     */
    final Handler resolveHandler(IAsyncJob asyncJob)
    {
        Handler handler = workers.get("ui_job").getHandler();
        if(asyncJob.getNotifyOnThread() != null)
        {
            if(asyncJob.getNotifyOnThread().equals("io_job"))
            {
                handler = workers.get("io_job").getHandler();
            }else if(asyncJob.getNotifyOnThread().equals("bg_job"))
            {
                handler = workers.get("bg_job").getHandler();
            }else if(asyncJob.getNotifyOnThread().equals("fg_bg_job"))
            {
                handler = workers.get("fg_bg_job").getHandler();
            }else if(asyncJob.getNotifyOnThread().equals(JOB_TYPE_NETWORK))
            {
                handler = workers.get(JOB_TYPE_NETWORK).getHandler();
            }
        }

        return handler;
    }
}
