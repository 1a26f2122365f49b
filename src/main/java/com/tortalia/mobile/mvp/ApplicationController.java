/*
 * Loads and tracks the two resources an application needs before its views run, the SQLite
 * accessor and the sync adapter, and tells registered IDependenciesCallback objects how loading
 * ends. onCreate starts both loads through the application, and onDemandCheckDependencies
 * registers a callback and either answers at once or starts the missing loads and waits.
 * Completion arrives as SqliteLoadedEvent and SyncAdapterReadyToUseEvent on the event bus. onEvent
 * handles them and updates two static ResourceState holders shared by every instance. Once both
 * report available while a check is pending, onDependenciesResolved verifies DAO integrity and
 * notifies callbacks. onDestroy unsubscribes and drops every service reference.
 */
package com.tortalia.mobile.mvp;

import com.tortalia.core.BuildInfo;
import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.eventbus.IEventBus;
import com.tortalia.core.eventbus.IEventSubscriber;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.locale.IResourceProvider;
import com.tortalia.core.memorymanagement.IWeakReference;
import com.tortalia.core.objectflavor.IComparableObject;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.core.util.ILogger;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.core.IApplication;
import com.tortalia.mobile.storage.SqliteLoadedEvent;
import com.tortalia.mobile.sync.HttpHeaderBuilder;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.ISyncAdapter;
import com.tortalia.mobile.sync.events.SyncAdapterReadyToUseEvent;

/**
 * ApplicationController The heart of the Mobile Framework which acts as the Hub to handle global dependencies and
 * subscriptions between Data and Model layers. A driver and keystone for gearing up initial data and model
 * pre-requisites before loading any View.
 * 
 * Resource states: 0 = uninitialized, 1 = loading, 2 = available.
 */
public class ApplicationController<A extends IApplication> extends VanilaObject implements
		IEventSubscriber, IComparableObject {

	public final static String	CLASS_NAME	= "com.tortalia.mobile.mvp.ApplicationController";

	/**
	 * Static, so every controller shares these two states; each construction, and onFactoryBroken,
	 * replaces both with fresh holders set to 0.
	 */
	private static ResourceState sSQLiteDatabaseAvailabilityState;
	private static ResourceState sSyncAdapterAvailabilityState;

	protected IMobilePlatformFactory mMobilePlatformFactory;
	protected IWeakReference<A> mAppWeakRef;
	protected IResourceProvider		mResourceProvider;
	protected IStringUtils			mStringUtils;
	protected IEventBus				mEventBus;
	protected BuildInfo				mBuildInfo;
	protected ILogger mLogger;

	/**
	 * Callbacks are held weakly, so registering does not keep them alive; cleared references stay
	 * in the list and are skipped on notify until clear() empties it after resolution or failure.
	 */
	private IGenericList<IWeakReference<IDependenciesCallback>> mDependencyCallbacks;
	protected boolean mIsOnCreateCalled;
	private String TAG	= getClass().getSimpleName();
	/**
	 * True only while a check waits for load events; onEvent resolves only while it is set, and
	 * onDependenciesResolved clears it, so the first event that finds both resources available
	 * ends the wait.
	 */
	private boolean					mDependenciesEventListeningStarts;

	/**
	 * When set, the net request queues are paused once the dependencies become available.
	 */
	protected boolean mForcePauseNetRequestQueue;

	/**
	 * Indicates that the object has started destroying, this is useful to reject any event handling when the object is
	 * destroying.
	 */
	protected boolean	mIsDestroying;

	/**
	 * The application is wrapped and handed to the factory before initInternal reads the factory's
	 * services.
	 */
	public ApplicationController(A application) {
		mMobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
		mAppWeakRef = mMobilePlatformFactory.newWeakReference(application);
		mMobilePlatformFactory.setApplication(application);
		initInternal();
	}

	private void initInternal() {
		// A new list here also drops any callbacks registered before onFactoryBroken re-runs this
		// method.
		mDependencyCallbacks = mMobilePlatformFactory.newList();
		mResourceProvider = mMobilePlatformFactory.getResourceProvider();
		mStringUtils = mMobilePlatformFactory.getStringUtils();
		mEventBus = mMobilePlatformFactory.getEventBus();
		mBuildInfo = mMobilePlatformFactory.getBuildInfo();
		mLogger = mMobilePlatformFactory.getLogger();

		sSQLiteDatabaseAvailabilityState = new ResourceState();
		sSyncAdapterAvailabilityState = new ResourceState();
		setSQLiteDatabaseAvailabilityState(0);
		setSyncAdapterAvailabilityState(0);
	}

	public void onCreate() {
		mIsOnCreateCalled = true;
		if (mBuildInfo.isDebugBuild()) {
			mLogger.log(TAG, "onCreate");
		}
		loadDependencies();
	}

	/**
	 * Acts only while the factory reports not ready: it marks the factory ready, rebuilds services
	 * and states, and repeats the onCreate path.
	 */
	void onFactoryBroken() {
		if (!mMobilePlatformFactory.isReady()) {
			mMobilePlatformFactory.setReady(true);
			initInternal();
			onCreate();
		}
	}

	/**
	 * Both resources are marked loading (1) first, so onSQLDatabaseNotAvailable and
	 * onSyncAdapterNotAvailable refuse duplicate load requests made in the meantime.
	 */
	private void loadDependencies() {
		mLogger.log(TAG, " onHandleDependencies");
		setSQLiteDatabaseAvailabilityState(1);
		setSyncAdapterAvailabilityState(1);
		// When the application is already initializing, cleanup, init and both loads are skipped
		// and only the subscription below happens, so this controller still hears the completion
		// events.
		boolean performCleanUpAndInit = !getApplication().isInInitialization();
		boolean initialized = false;
		if (performCleanUpAndInit) {
			mEventBus.flushBus();
			mMobilePlatformFactory.getDAOFactory().reset();
			getApplication().setIsInInitialization(true);
			initialized = getApplication().init();
		}
		// Subscribing before the loaders start lets the controller receive their completion
		// events.
		onSubscribe();
		if (performCleanUpAndInit) {
			if (initialized) {
				getApplication().loadSQLAccessor();
				getApplication().loadSyncAdapter(new HttpHeaderBuilder(),
						getApplication().newOrGetPubSubTransceiver());
			} else {
				// A failed init clears the initialization flag before relaunching, so the next
				// loadDependencies takes the full cleanup path again.
				getApplication().setIsInInitialization(false);
				getApplication().relaunch(false);
			}
		}
	}

	protected void onSubscribe() {
		mEventBus.subscribe(SqliteLoadedEvent.CLASS_NAME, this);
		mEventBus.subscribe(SyncAdapterReadyToUseEvent.CLASS_NAME, this);
	}

	public void addDependenciesCallback(IDependenciesCallback dependenciesCallback) {
		// The add is skipped when a live registered callback equals the given one, so repeated
		// checks from the same callback notify it once.
		boolean found = false;
		if (mDependencyCallbacks.size() > 0) {
			for (IWeakReference<IDependenciesCallback> reference : mDependencyCallbacks) {
				if (reference != null && reference.get() != null
						&& reference.get().equals(dependenciesCallback)) {
					found = true;
					break;
				}
			}
		}
		if(!found){
			mDependencyCallbacks.add(mMobilePlatformFactory.newWeakReference(dependenciesCallback));		}
	}

	/**
	 * Checks whether the dependencies are loaded and notifies the given callback once they are resolved; starts
	 * loading the missing ones otherwise.
	 */
	public void onDemandCheckDependencies(IDependenciesCallback dependenciesCallback) {
		mLogger.log(TAG , "onDemandCheckDependencies ");
		addDependenciesCallback(dependenciesCallback);
		boolean isSQLLoaded = isSQLDatabaseOpen();
		boolean isNetworkLoaded = isSyncAdapterReadyToUse();
		if (mBuildInfo.isDebugBuild()) {
			mLogger.log(TAG , mStringUtils.formatString(" isSQLLoaded ? %b", isSQLLoaded));
			mLogger.logf( TAG , " isNetworkLoaded ? %b", isNetworkLoaded);
		}
		// When both are ready, the states jump straight to 2 and callbacks get
		// onDependenciesResolved with no preceding onDependenciesResolving.
		if (isSQLLoaded && isNetworkLoaded) {
			setSQLiteDatabaseAvailabilityState(2);
			setSyncAdapterAvailabilityState(2);
			onDependenciesResolved();
		} else {
			// Set before the loads start, so any completion event delivered from here on is acted
			// on in onEvent.
			mDependenciesEventListeningStarts = true;
			onDependenciesNotAvailable(isSQLLoaded, isNetworkLoaded);
		}
	}

	/**
	 * Notifies every callback that resolution is under way, then starts only the missing loads and
	 * marks an already loaded resource as 2. A VanilaException means that resource's state was
	 * already above 0, so the request is ignored; it is logged for SQL and dropped silently for
	 * the sync adapter. Example: right after onCreate both states are 1, so a check that finds
	 * neither ready starts no load and just waits for events.
	 */
	private void onDependenciesNotAvailable(boolean isSQLLoaded, boolean isNetworkLoaded) {
		onDependenciesResolving();
		if (!isSQLLoaded) {
			try {
				onSQLDatabaseNotAvailable();
			} catch (VanilaException e) {
				mLogger.logf(TAG , "Abnormal SQL loading.. ->  ? %s", e.getExceptionMessage());
			}
		} else {
			setSQLiteDatabaseAvailabilityState(2);
		}

		if (!isNetworkLoaded) {
			try {
				onSyncAdapterNotAvailable();
			} catch (VanilaException e) {
			}
		} else {
			setSyncAdapterAvailabilityState(2);
		}

	}

	private void onSQLDatabaseNotAvailable() throws VanilaException {
		if (mBuildInfo.isDebugBuild()) {
			mLogger.logf( TAG, "Loading SQL.. ->  ? %s", sSQLiteDatabaseAvailabilityState);
		}
		// Any state above 0, loading or available, refuses the request, so a second SQL load is
		// not started.
		if (sSQLiteDatabaseAvailabilityState.getState() > 0) {
			String msg = mStringUtils.formatString(
					"IGNORED Loading SQLAccessor - %s", sSQLiteDatabaseAvailabilityState);
			throw new VanilaException(msg);
		}
		setSQLiteDatabaseAvailabilityState(1);
		mMobilePlatformFactory.getDAOFactory().reset();
		mEventBus.subscribe(SqliteLoadedEvent.CLASS_NAME, this);
		getApplication().loadSQLAccessor();
	}

	private void onSyncAdapterNotAvailable() throws VanilaException {
		if (mBuildInfo.isDebugBuild()) {
			mLogger.logf( TAG, "Loading N/W .. -> %s", sSyncAdapterAvailabilityState);
		}

		// Unlike the SQL path, the subscription is made before the state check, so the controller
		// subscribes even when the load request is ignored.
		mEventBus.subscribe(SyncAdapterReadyToUseEvent.CLASS_NAME, this);

		if (sSyncAdapterAvailabilityState.getState() > 0) {
			String msg = mStringUtils.formatString(
					"IGNORED Loading N/W .. -> %s", sSyncAdapterAvailabilityState);
			throw new VanilaException(msg);
		}

		setSyncAdapterAvailabilityState(1);
		getApplication().loadSyncAdapter(new HttpHeaderBuilder(),
				getApplication().newOrGetPubSubTransceiver());
	}

	/**
	 * Runs once per check that finds something missing, before any load starts; cleared references
	 * are skipped.
	 */
	protected void onDependenciesResolving() {
		mLogger.log(TAG , "onDependenciesResolving()");
		for (IWeakReference<IDependenciesCallback> reference : mDependencyCallbacks) {
			if (reference != null && reference.get() != null) {
				reference.get().onDependenciesResolving();
			}
		}
	}

	/**
	 * The wait and the application's initialization flag are cleared before the integrity check,
	 * so both end whether the outcome is success or failure.
	 */
	protected void onDependenciesResolved() {
		mLogger.log(TAG , "onDependenciesResolved()");
		mDependenciesEventListeningStarts = false;

		getApplication().setIsInInitialization(false);

		// On a failed DAO integrity check the database is closed through the DAO factory and the
		// SQL state returns to 0, so a later onSQLDatabaseNotAvailable passes its state check and
		// loads again; callbacks get onDependenciesResolvingFailed instead.
		if (!mMobilePlatformFactory.getDAOFactory().isDAOIntegrityOK()) {
			mMobilePlatformFactory.getDAOFactory().onSQLiteDatabaseClose(mMobilePlatformFactory.getSqliteAccessor());
			setSQLiteDatabaseAvailabilityState(0);
			for (IWeakReference<IDependenciesCallback> reference : mDependencyCallbacks) {
				if (reference != null && reference.get() != null) {
					reference.get().onDependenciesResolvingFailed();
				}
			}
			mDependencyCallbacks.clear();
			return;
		}
		for (IWeakReference<IDependenciesCallback> reference : mDependencyCallbacks) {
			if (reference != null && reference.get() != null) {
				reference.get().onDependenciesResolved();
			}
		}
		// Clearing after notifying gives each registration one outcome; a caller must register
		// again through onDemandCheckDependencies for a later check.
		mDependencyCallbacks.clear();
	}

	protected boolean isSqlAccessorNull() {
		return mMobilePlatformFactory.getSqliteAccessor() == null;
	}

	/**
	 * A null accessor counts as not open; otherwise the accessor itself reports whether the
	 * database is open.
	 */
	protected boolean isSQLDatabaseOpen() {
		if (isSqlAccessorNull()) {
			return false;
		} else {
			return mMobilePlatformFactory.getSqliteAccessor() != null
					&& mMobilePlatformFactory.getSqliteAccessor().isSqliteDatabaseOpen();
		}
	}

	/**
	 * Ready only when the factory, its sync adapter and that adapter's header builder all exist
	 * and the builder reports valid; the checks short-circuit in that order.
	 */
	protected boolean isSyncAdapterReadyToUse() {
		return mMobilePlatformFactory != null
				&& mMobilePlatformFactory.getSyncAdapter() != null
				&& mMobilePlatformFactory.getSyncAdapter().getHttpHeaderBuilder() != null
				&& mMobilePlatformFactory.getSyncAdapter().getHttpHeaderBuilder().isValid();
	}

	protected void setSQLiteDatabaseAvailabilityState(int state) {
		sSQLiteDatabaseAvailabilityState.setState(state);
		if (mBuildInfo.isDebugBuild()) {
			mLogger.logf( TAG, "SQL State is changed to -> %s", sSQLiteDatabaseAvailabilityState);
		}
	}

	protected void setSyncAdapterAvailabilityState(int state) {
		sSyncAdapterAvailabilityState.setState(state);
		if (mBuildInfo.isDebugBuild()) {
			mLogger.logf( TAG, "Network State is changed to .. -> %s", sSyncAdapterAvailabilityState);
		}
	}

	/**
	 * Quick check to see if the SQL database is open and the sync adapter is ready to use.
	 */
	public boolean areDependenciesLoaded() {

		// Returns true, not false, when the application reference is gone or the factory is null,
		// as after onDestroy.
		if (getApplication() != null && mMobilePlatformFactory != null) {
			boolean isSqlLoaded = isSQLDatabaseOpen();
			boolean isNetworkLoaded = isSyncAdapterReadyToUse();

			if (mMobilePlatformFactory.getBuildInfo().isDebugBuild() && mLogger != null) {
				mLogger.log(TAG , "isSQLDatabaseOpen() = " + isSqlLoaded);
				mLogger.log(TAG ,
						"isSyncAdapterReadyToUse() = " + isNetworkLoaded);
			}

			return isSqlLoaded && isNetworkLoaded;
		}
		return true;
	}

	public void setApplication(A application) {
		mAppWeakRef.set(application);
	}

	public A getApplication() {
		return (mAppWeakRef != null) ? mAppWeakRef.get() : null;
	}

	protected String getString(String s) {
		return mResourceProvider.getString(s);
	}



	@Override
	public boolean isInstanceOf(Class<?> obj) {
		return mMobilePlatformFactory.isObjectOfType(this, obj);
	}

	@Override
	public boolean isEqualsTo(IComparableObject obj) {
		return equals(obj);
	}

	@Override
	public int hashOfObject() {
		return hashCode();
	}

	@Override
	public void onEvent(IEvent event) {
		// Events arriving during or after onDestroy are ignored, because the fields they use may
		// already be null.
		if (mIsDestroying) return;

		if (mBuildInfo.isDebugBuild()) {
			String message = "onEvent %s received %s ";
			String stringified = event.stringify();
			String controllerName = TAG;
			mLogger.logf(controllerName , message, controllerName , stringified);
		}
		if (event.isInstanceOf(SqliteLoadedEvent.class)) {
			int state = ((SqliteLoadedEvent) event).mState;
			// FAILED: reset and retry loading the database
			if (state == SqliteLoadedEvent.FAILED) {
				// The state must drop to 0 first, or onSQLDatabaseNotAvailable sees it above 0 and
				// refuses the retry.
				setSQLiteDatabaseAvailabilityState(0);
				try {
					onSQLDatabaseNotAvailable();
				} catch (VanilaException e) {
					e.printStackTrace();
				}
			} else {
				// Any state other than FAILED counts as loaded.
				setSQLiteDatabaseAvailabilityState(2);
			}
		} else if (event.isInstanceOf(SyncAdapterReadyToUseEvent.class)) {
			// Sync readiness here comes from the event alone; isSyncAdapterReadyToUse is not
			// consulted.
			setSyncAdapterAvailabilityState(2);
		}

		if (mBuildInfo.isDebugBuild()) {
			String message = "onEvent SQLState %s and N/W state %s";
			mLogger.logf(TAG , message, sSQLiteDatabaseAvailabilityState,
					sSyncAdapterAvailabilityState);
		}

		// Resolution happens only while a check is pending and both states report available, so
		// whichever event arrives second triggers it. Example: a SQL event sets SQL to 2 and
		// waits, then the sync event sets network to 2 and resolves.
		if (mDependenciesEventListeningStarts) {
			if (sSQLiteDatabaseAvailabilityState.isInAvailableState() && sSyncAdapterAvailabilityState.isInAvailableState()) {
				ISyncAdapter syncAdapter = mMobilePlatformFactory.getSyncAdapter();
				INetRequestQueue queue = syncAdapter.getNetRequestQueue();

				// The pause applies only if setForcePauseNetRequestQueue(true) was called before
				// this event, and it comes before loadQueues.
				if (mForcePauseNetRequestQueue) {
					syncAdapter.getNetRequestQueue().pauseQueues();
				}

				// Queues that already report loaded are left as they are.
				if (!queue.areQueuesLoaded()) {
					syncAdapter.getNetRequestQueue().loadQueues();
				}
				onDependenciesResolved();
			}
		}
	}
	
	public void setForcePauseNetRequestQueue(boolean flag) {
		mForcePauseNetRequestQueue = flag;
	}

	public boolean isDestroying() {
		return mIsDestroying;
	}

	/**
	 * Only resources that are not ready are reset to 0; ready ones keep their state in the shared
	 * static holders.
	 */
	protected void onDestroyHandleDependencies() {
		if (mBuildInfo.isDebugBuild()) {
			mLogger.log(TAG , "onDestroyHandleDependencies");
		}
		if (!isSQLDatabaseOpen()) {
			setSQLiteDatabaseAvailabilityState(0);
		}
		if (!isSyncAdapterReadyToUse()) {
			setSyncAdapterAvailabilityState(0);
		}
	}

	protected void onDestroyUnsubscribe() {
		mEventBus.unsubscribe(SqliteLoadedEvent.CLASS_NAME, this);
		mEventBus.unsubscribe(SyncAdapterReadyToUseEvent.CLASS_NAME, this);
	}

	/**
	 * Repeated calls return at once, and unsubscribing comes before the references are dropped
	 * because it needs mEventBus.
	 */
	public void onDestroy() {
		if (mIsDestroying) return;
		mIsDestroying = true;
		if (mBuildInfo.isDebugBuild()) {
			mLogger.log(TAG , "onDestroy");
		}
		onDestroyHandleDependencies();
		onDestroyUnsubscribe();
		mAppWeakRef.release();

		// Every service reference is dropped here; afterwards getApplication returns null and
		// areDependenciesLoaded returns true.
		mMobilePlatformFactory = null;
		mResourceProvider = null;
		mAppWeakRef = null;
		mStringUtils = null;
		mEventBus = null;
		mLogger = null;
		mBuildInfo = null;
		TAG = null;
	}

}
