/*
 * Base async job that runs a subclass's executeQuery only when both the query and the token are
 * set, then publishes the token on the platform event bus when it finishes.
 */
package com.tortalia.droid.sync.daos;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.job.IOAsyncJob;

public abstract  class AsyncQueryJob<T extends DataObject, R> extends IOAsyncJob<R> {

	protected SQLiteQuery<T> query;
	public AsyncQueryJob(SQLiteQuery<T> query) {
		super();
		this.query = query;
	}

	@Override
	public void execute() {
		if(query==null || getToken()==null) return;
		executeQuery();
	}

	protected abstract void executeQuery();

	@Override
	public void finish() {
		if(getToken()==null) return;
		PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(getToken());
	}

}
