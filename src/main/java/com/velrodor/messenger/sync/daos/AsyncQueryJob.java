/*
 * Base class for asynchronous read jobs built around one SQLiteQuery. execute calls the subclass's
 * executeQuery only when both the query and the job token exist, and finish publishes the token on
 * the platform event bus so listeners learn the result is ready.
 */
package com.velrodor.messenger.sync.daos;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.job.IOAsyncJob;

public abstract class AsyncQueryJob<T extends DataObject, R> extends IOAsyncJob<R> {

    protected SQLiteQuery<T> query;

    public AsyncQueryJob(SQLiteQuery<T> query) {
        this.query = query;
    }

    @Override
    public void execute() {
        if (query == null || getToken() == null) {
            return;
        }
        executeQuery();
    }

    protected abstract void executeQuery();


    @Override
    public void finish() {
        if (getToken() == null) {
            return;
        }
        PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(getToken());
    }

}
