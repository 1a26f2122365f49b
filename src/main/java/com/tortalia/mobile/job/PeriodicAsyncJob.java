/*
 * Base for periodic jobs: serial and zero delay by default.
 */
package com.tortalia.mobile.job;

public abstract class PeriodicAsyncJob<R> extends AsyncJob<R> {
    public PeriodicAsyncJob(){
        super();
        setCanExecuteInParallel(false);
        setDelay(0);
    }
}
