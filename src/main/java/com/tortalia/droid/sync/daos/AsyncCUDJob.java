/*
 * Base async job that runs a subclass's executeCud on one data object through its DAO, skipping it
 * when the DAO, object or token is null, then publishes the token on the event bus in finish.
 */
package com.tortalia.droid.sync.daos;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.job.IOAsyncJob;

public abstract class  AsyncCUDJob<T extends DataObject, R> extends IOAsyncJob<R> {

	protected TypedDAO<T> dao;
	protected T dto;
	public AsyncCUDJob(TypedDAO<T> dao, T dto) {
		super();
		this.dao = dao;
		this.dto = dto;
	}

	@Override
	public void execute() {
		if(dao==null || dto==null || getToken()==null) return;
		executeCud();
	}

	protected abstract void executeCud();

	@Override
	public void finish() {
		if(getToken()==null) return;
		PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(getToken());
	}
}
