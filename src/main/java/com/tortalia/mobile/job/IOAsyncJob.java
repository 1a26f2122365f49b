/*
 * Background job marked as IO, but unlike BgAsyncJob not parallel.
 */
package com.tortalia.mobile.job;

public abstract class IOAsyncJob<R> extends BgAsyncJob<R> {
    public IOAsyncJob(){
        super();
        setIsIOJob(true);
        setCanExecuteInParallel(false);
    }

    @Override
    public void finish() {

    }
}
