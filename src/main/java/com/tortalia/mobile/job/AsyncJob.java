/*
 * Abstract base for asynchronous jobs that holds the scheduling settings a job handler reads
 * (foreground, IO, network, parallel, delay, periodic interval, thread tags, priority, family, id)
 * and hands itself to the static handler kept by JobManager when posted. One AsyncToken is made in
 * the constructor and never replaced, so every post of the same job returns that same token, and
 * callbacks from repeated posts pile up on it. The state starts as created. cancel switches it to
 * cancelled and informs the handler, and the postCancelled variants work only after that. Jobs
 * link one successor at a time through thenDo, and order against each other by priority.
 */
package com.tortalia.mobile.job;

import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.objectflavor.VanilaObject;

public abstract class AsyncJob<R> extends VanilaObject implements IAsyncJob<R> {
    private String mLogTag;

    private boolean mIsForegroundJob = false;
    private boolean mIsIOJob = false;
    private boolean mIsNetworkJob = false;
    private boolean mIsBgFgJob = false;
    private boolean mCanExecuteInParallel = false;

    private int mPeriodicInterval;

    private int mDelay;

    private String mProcessOnThread;
    private String mNotifyOnThread;

    private JobState mState;

    /**
     * Single successor only; each thenDo call overwrites it rather than appending.
     */
    private IAsyncJob<R> mNextJob;
    private AsyncToken<R> mToken;
    private int mPriority;

    private String mJobFamily;

    private long mJobId;
    private Object mTag;

    public AsyncJob(){
        mToken = new AsyncToken<R>();
        mState = JobState.asStateCreated();

        // Default priority when none is set; compareTo ranks against this number.
        mPriority = 5;
    }


    public IAsyncJob<R> getNext() {
        return mNextJob;
    }

    @Override
    public boolean hasNext() {
        return (mNextJob != null);
    }

    /**
     * Returns the argument, not this, so a.thenDo(b).thenDo(c) builds a to b to c; calling thenDo
     * twice on a drops the first successor.
     */
    public IAsyncJob<R> thenDo(final IAsyncJob<R> nextJob){
        mNextJob = nextJob;
        return nextJob;
    }

    @Override
    public void setIsForegroundJob(boolean isForeground) {
        mIsForegroundJob = isForeground;
    }

    @Override
    public boolean isForegroundJob() {
        return mIsForegroundJob;
    }

    @Override
    public void setIsBgFgJob(boolean isBgFgJob) {
        mIsBgFgJob = isBgFgJob;
    }

    @Override
    public boolean isBgFgJob() {
        return mIsBgFgJob;
    }

    public void setIsIOJob(boolean isIOJob) {
        this.mIsIOJob = isIOJob;
    }

    @Override
    public boolean isIOJob() {
        return mIsIOJob;
    }

    @Override
    public void setIsNetworkJob(boolean isNetworkJob){
        this.mIsNetworkJob = isNetworkJob;
    }

    @Override
    public boolean isNetworkJob() {
        return this.mIsNetworkJob;
    }

    @Override
    public void setDelay(final int milliSeconds) {
        mDelay = milliSeconds;
    }

    @Override
    public int getDelay() {
        return mDelay;
    }

    public void setCanExecuteInParallel(final boolean canExecuteInParallel) {
        mCanExecuteInParallel = canExecuteInParallel;
    }

    @Override
    public boolean canExecuteInParallel() {
        return mCanExecuteInParallel;
    }

    @Override
    public void setPeriodicInterval(final int interval) {
        mPeriodicInterval = interval;
    }

    @Override
    public int getPeriodicInterval() {
        return mPeriodicInterval;
    }

    @Override
    public AsyncToken<R> post() {
        // JobManager.setJobHandler must have run first; with no handler set, getJobHandler returns
        // null and this line throws NullPointerException.
        JobManager.getJobHandler().doJob(this);
        mToken.job = this;
        return mToken;
    }

    @Override
    public AsyncToken<R> post(final IAsyncTokenResultCallback<R> callback) {
        // The callback is registered before the hand-off so a result set during doJob still
        // reaches it; addCallback ignores a callback already present.
        mToken.addCallback(callback);
        JobManager.getJobHandler().doJob(this);
        mToken.job = this;
        return mToken;
    }

    @Override
    public AsyncToken<R> postCancelled() throws VanilaException {
        // Posting through the cancelled path is refused unless cancel has already set the
        // cancelled state.
        if(isCancelled()==false){
            throw new VanilaException("IllegalAccessException - use post()/post(callback)");
        }
        JobManager.getJobHandler().doCancelledJob(this);
        mToken.job = this;
        return mToken;
    }

    @Override
    public AsyncToken<R> postCancelled(final IAsyncTokenResultCallback<R> callback) throws VanilaException {
        if(isCancelled()==false){
            throw new VanilaException("IllegalAccessException - use post()/post(callback)");
        }
        mToken.addCallback(callback);
        JobManager.getJobHandler().doCancelledJob(this);
        mToken.job = this;
        return mToken;
    }

    @Override
    public AsyncToken<R> getToken() {
        return mToken;
    }


    @Override
    public void cancel() {
        // Locks the same monitor as isCancelled; the state changes before the handler is told, so
        // the handler already sees the job as cancelled.
        synchronized(this){
            mState = JobState.asStateCancelled();
            JobManager.getJobHandler().cancelJob(this);
        }
    }

    @Override
    public boolean isCancelled() {
        boolean cancelled = false;
        synchronized(this) {
            // Compares the int code, since each JobState factory call makes a new object and
            // reference equality would fail.
            if(mState.state==JobState.STATE_CANCELLED){
                    cancelled = true;
                    return cancelled;
                }
        }
        return cancelled;
    }

    @Override
    public boolean isFinished() {
        return (mState.state==JobState.STATE_FINISHED);
    }

    @Override
    public void setState(final JobState state) {
            // Replaces the state object wholesale; callers pass one from the JobState factories.
            mState = state;
    }

    @Override
    public JobState getState() {
        return mState;
    }

    @Override
    public void setProcessOnThread(final String threadTag) {
        mProcessOnThread = threadTag;
    }

    @Override
    public String getProcessOnThread() {
        return mProcessOnThread;
    }

    @Override
    public String getNotifyOnThread() {
        return mNotifyOnThread;
    }

    @Override
    public void setNotifyOnThread(final String threadTag) {
        mNotifyOnThread = threadTag;
    }

    @Override
    public void setJobFamily(final String familyId) {
        mJobFamily = familyId;
    }

    @Override
    public String getJobFamily() {
        return mJobFamily;
    }

    @Override
    public void setPriority(final int priority) {
        mPriority = priority;
    }

    @Override
    public int getPriority() {
        return mPriority;
    }

    @Override
    public void setJobId(final long jobId) {
        mJobId = jobId;
    }

    @Override
    public long getJobId() {
        return mJobId;
    }

    @Override
    public void setTag(final Object tag) {
        mTag = tag;
    }

    @Override
    public Object getTag() {
        return mTag;
    }

    public void setLogTag(final String logTag) {
        mLogTag = logTag;
    }

    public String getLogTag() {
        return mLogTag;
    }


    @Override
    public int compareTo(IAsyncJob another) {
        if(mPriority < another.getPriority()){
            return -1;
        }else if(mPriority > another.getPriority()){
            return +1;
        }else{
            return 0;
        }
    }
}
