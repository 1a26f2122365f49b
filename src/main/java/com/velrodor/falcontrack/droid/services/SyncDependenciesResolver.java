/*
 * Waits for two dependencies, an open SQLite accessor backed by a FalconTrackDAOFactory and a
 * loaded sync adapter, and calls Callback.onDependenciesResolved once both are in place. The
 * constructor runs application init if either is missing. resolve then checks what is present,
 * asks the application to load each missing piece with this object as listener, and calls back at
 * once if nothing is missing. The open and loaded callbacks each record their own side and call
 * back when the other side is already known to be ready, and release resets the flags.
 */
package com.velrodor.falcontrack.droid.services;

import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.core.IApplication;
import com.tortalia.mobile.storage.DAOFactory;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.ISqliteOpenListener;
import com.tortalia.mobile.sync.ISyncAdapter;
import com.tortalia.mobile.sync.ISyncAdapterLoadCallback;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;

public class SyncDependenciesResolver implements ISqliteOpenListener, ISyncAdapterLoadCallback {
	/**
	 * databaseOpen and syncLoaded are set by the load callbacks, while databaseReady and
	 * syncAdapterReady record what resolve found already present.
	 */
	private boolean databaseOpen;
	private boolean syncLoaded;
	private boolean appInitSuccessful;
	private boolean databaseReady;
	private boolean syncAdapterReady;

	private IMobilePlatformFactory platformFactory;
	private Callback callback;

	public SyncDependenciesResolver(Callback callback){
		this.callback = callback;
		platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
		platformFactory.getEventBus();
		appInitSuccessful = true;
		// appInitSuccessful stays true when every piece already exists; init runs only if the
		// adapter or DAO factory is missing or the factory is not a FalconTrackDAOFactory.
		if (platformFactory.getSyncAdapter() == null || platformFactory.getDAOFactory() == null || !(platformFactory.getDAOFactory() instanceof FalconTrackDAOFactory)){
			appInitSuccessful =platformFactory.getApplication().init();
		}
	}

	public boolean isAppInitSuccessful(){
		return appInitSuccessful;
	}

	@Override
	public boolean isSqliteAccessible() {
		return false;
	}

	@Override
	public void onSQLiteDatabaseOpen(ISqliteAccessor sqliteAccessor) {
		if (platformFactory.getBuildInfo().isDebugBuild()) {
			System.out.println("ServiceSyncWatcher#onSQLiteDatabaseOpen");
			System.out.println("SQLDebug : onSQLiteDatabaseOpen " + sqliteAccessor);
		}

		// The DAO factory becomes the accessor's callback and hears about the open database before
		// databaseOpen is set, so the DAOs are wired before the dependency callback can run.
		sqliteAccessor.setCallback((DAOFactory) platformFactory.getDAOFactory());
		platformFactory.getDAOFactory().onSQLiteDatabaseOpen(sqliteAccessor);
		databaseOpen = true;

		// Checks syncAdapterReady, which only resolve sets, so this path calls back only when
		// resolve found the adapter already present.
		if (syncAdapterReady){
			if (platformFactory.getBuildInfo().isDebugBuild()) {
				System.out.println("ServiceSyncWatcher#onSQLiteDatabaseOpen - attached call");
			}
			notifyDependenciesResolved();
		}

		if (platformFactory.getBuildInfo().isDebugBuild()) {
			System.out.println("ServiceSyncWatcher#onSQLiteDatabaseOpen end");
		}
	}

	private void notifyDependenciesResolved(){
		callback.onDependenciesResolved();
	}

	@Override
	public void onSQLiteDatabaseFailedToOpen(ISqliteAccessor sqliteAccessor) {

	}

	@Override
	public void onSQLiteDatabaseClose(ISqliteAccessor sqliteAccessor) {
		if (platformFactory.getBuildInfo().isDebugBuild()){
			System.out.println("SQLDebug : onSQLiteDatabaseClose " + sqliteAccessor);
		}
		platformFactory.getDAOFactory().onSQLiteDatabaseClose(sqliteAccessor);
	}

	@Override
	public void onSyncAdapterLoaded(ISyncAdapter syncAdapter) {
		if (platformFactory.getBuildInfo().isDebugBuild()) {
			System.out.println("ServiceSyncWatcher#onSyncAdapterLoaded");
		}
		syncAdapter.setCallback(null);

		// Queued network requests are loaded only once; the check skips reloading queues that are
		// already loaded.
		if (!syncAdapter.getNetRequestQueue().areQueuesLoaded()){
			syncAdapter.getNetRequestQueue().loadQueues();
		}

		syncLoaded = true;
		// Either flag is enough: the database was present when resolve ran, or it has opened
		// since.
		if (databaseReady || databaseOpen) {
			if (platformFactory.getBuildInfo().isDebugBuild()) {
				System.out.println("ServiceSyncWatcher#onSyncAdapterLoaded - attached call");
			}
			notifyDependenciesResolved();
		}
	}

	public void resolve(){
		ISyncAdapter syncAdapter = platformFactory.getSyncAdapter();
		ISqliteAccessor sqliteDB = platformFactory.getSqliteAccessor();
		DAOFactory daoFactory = (DAOFactory) platformFactory.getDAOFactory();

		boolean dependencyMissing = sqliteDB == null || !sqliteDB.isSqliteDatabaseOpen() || !(daoFactory instanceof FalconTrackDAOFactory);
		boolean syncDependencyMissing = syncAdapter == null;
		databaseReady = !dependencyMissing;
		syncAdapterReady = !syncDependencyMissing;

		IApplication application = platformFactory.getApplication();
		if (dependencyMissing){
			if (platformFactory.getBuildInfo().isDebugBuild()) {
				System.out.println("ServiceSyncWatcher#onAttach - sql call");
			}
			application.loadSQLAccessorSynchronously(this);
		}

		if (syncDependencyMissing){
			if (platformFactory.getBuildInfo().isDebugBuild()) {
				System.out.println("ServiceSyncWatcher#onAttach - sync call");
			}
			application.loadSyncAdapterSynchronously(this, null, application.newOrGetPubSubTransceiver());
		}

		if (!dependencyMissing && !syncDependencyMissing) {
			if (platformFactory.getBuildInfo().isDebugBuild()) {
				System.out.println("ServiceSyncWatcher#onAttach - attached call");
			}
			callback.onDependenciesResolved();
		}
	}

	/**
	 * Leaves the DAO factory as the accessor's callback and clears databaseOpen and syncLoaded;
	 * databaseReady and syncAdapterReady keep their values until the next resolve.
	 */
	public void release(){
		ISqliteAccessor sqliteAccessor = platformFactory.getSqliteAccessor();
		if (sqliteAccessor != null) {
			if (platformFactory.getBuildInfo().isDebugBuild()) {
				System.out.println("SQLDebug : unregisterSqlCallback " + sqliteAccessor);
			}
			sqliteAccessor.setCallback((DAOFactory) platformFactory.getDAOFactory());
		}

		if (syncLoaded || databaseOpen) {
			databaseOpen = false;
			syncLoaded = false;
			if (platformFactory.getBuildInfo().isDebugBuild()) {
				System.out.println("ServiceSyncWatcher#resetDependencies");
			}
		}
	}

	public interface Callback{
		void onDependenciesResolved();
	}
}
