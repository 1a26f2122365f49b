/*
 * Base for background jobs: not foreground and parallel by default; finish does nothing.
 */
package com.tortalia.mobile.job;

public abstract class BgAsyncJob<R> extends AsyncJob<R> {
    public BgAsyncJob(){
        super();
        setIsForegroundJob(false);
        setCanExecuteInParallel(true);
    }

    @Override
    public void finish() {

    }
}
