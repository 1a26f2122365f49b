/*
 * Base for foreground jobs, with an empty finish hook.
 */
package com.tortalia.mobile.job;

public abstract class FgAsyncJob<R> extends AsyncJob<R> {
    public FgAsyncJob(){
        super();
        setIsForegroundJob(true);
    }

    @Override
    public void finish() {

    }
}
