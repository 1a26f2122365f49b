/*
 * Base class for asynchronous jobs that write one data object through a TypedDAO. execute runs the
 * subclass's executeCud only when the DAO, the DTO and the job token are all set, and finish
 * announces completion by publishing that token on the platform event bus.
 */
package com.velrodor.messenger.sync.daos;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.job.IOAsyncJob;

public abstract class AsyncCUDJob<T extends DataObject, R> extends IOAsyncJob<R> {

    protected TypedDAO<T> dao;
    protected T dto;

    public AsyncCUDJob(TypedDAO<T> dao, T dto) {
        this.dao = dao;
        this.dto = dto;
    }

    @Override
    public void execute() {
        if (dao == null || dto == null || getToken() == null) {
            return;
        }
        executeCud();
    }

    protected abstract void executeCud();

    @Override
    public void finish() {
        // With no token, finish publishes nothing, just as execute skipped the work.
        if (getToken() == null) {
            return;
        }
        PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(getToken());
    }

}
