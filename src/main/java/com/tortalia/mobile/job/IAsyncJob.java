/*
 * Contract for jobs a job handler schedules: the work itself, a finish hook, scheduling flags and
 * timings, successor chaining, posting that returns an AsyncToken, cancellation and state, thread
 * tags, family, id and tag. Through IComparable and IPrioritable, jobs order by their integer
 * priority.
 */
package com.tortalia.mobile.job;

import com.tortalia.core.collection.IComparable;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.objectflavor.IVanilaObject;

public interface IAsyncJob<R> extends IComparable<IAsyncJob>, IVanilaObject, IPrioritable {
    /**
     * The job's work; AsyncJob leaves it to concrete subclasses.
     */
    public void execute();

    public void finish();

    public IAsyncJob<R> getNext();
    public void setIsForegroundJob(final boolean isForeground);
    public boolean isForegroundJob();

    public void setIsBgFgJob(final boolean isBgFgJob);
    public boolean isBgFgJob();

    public void setIsIOJob(final boolean isIOJob);
    public boolean isIOJob();

    public void setIsNetworkJob(final boolean isNetworkJob);
    public boolean isNetworkJob();

    public void setDelay(final int milliSeconds);
    public int getDelay();

    public void setCanExecuteInParallel(final boolean canExecuteInParallel);
    public boolean canExecuteInParallel();

    public void setPeriodicInterval(final int periodicInterval);
    public int getPeriodicInterval();

    public  boolean hasNext();
    /**
     * Sets the single successor and returns it so chains can be written in one expression.
     */
    public IAsyncJob<R> thenDo(final IAsyncJob<R> nextJob);

    public AsyncToken<R> post();
    public AsyncToken<R> post(final IAsyncTokenResultCallback<R> callback);

    /**
     * In AsyncJob both variants throw VanilaException unless the job is already cancelled.
     */
    public AsyncToken<R> postCancelled() throws VanilaException;
    public AsyncToken<R> postCancelled(final IAsyncTokenResultCallback<R> callback) throws VanilaException;

    /**
     * AsyncJob returns the same token from here and from every post.
     */
    public AsyncToken<R> getToken();

    public void cancel();
    public boolean isCancelled();

    public boolean isFinished();
    public void setState(final JobState state);
    public JobState getState();

    public void setProcessOnThread(final String threadTag);
    public String getProcessOnThread();

    public String getNotifyOnThread();
    public void setNotifyOnThread(final String threadTag);

    public void setJobFamily(final String familyId);
    public String getJobFamily();

    public void setPriority(final int priority);
    public int getPriority();

    public void setJobId(final long jobId);
    public long getJobId();

    public void setTag(final Object tag);
    public Object getTag();

    public void setLogTag(final String logTag);
    public String getLogTag();
}
