package com.tortalia.mobile.mvp;

import com.tortalia.core.BuildInfo;
import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.eventbus.IEventBus;
import com.tortalia.core.eventbus.IEventSubscriber;
import com.tortalia.core.memorymanagement.IWeakReference;
import com.tortalia.core.objectflavor.ComparableObject;
import com.tortalia.core.util.ILogger;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.core.IApplication;
import com.tortalia.mobile.sync.ISyncAdapter;

/**
 * Presenter Base of the controllers that drive a view. The view calls the lifecycle methods on it.
 * Each onStart asks the application controller for the global dependencies (database and sync
 * adapter), and onDependenciesResolved follows once they are available, so it runs again whenever
 * the view comes back to the front. A presenter may hold child presenters (fragments, dialogs),
 * which see it as their parent.
 */
public class Presenter<V extends IView> extends ComparableObject implements IEventSubscriber,
		IDependenciesCallback {

	private static final long serialVersionUID = 1L;

	/**
	 * The view is held weakly so the presenter doesn't keep it alive. getView() returns null once
	 * it is collected or the presenter is destroyed.
	 */
	protected IWeakReference<V> mViewWeakRef;

	protected IMobilePlatformFactory mMobilePlatformFactory;
	protected IApplication mApplication;
	protected IStringUtils mStringUtils;
	protected IEventBus mEventBus;
	protected BuildInfo mBuildInfo;
	protected ILogger mLogger;

	/**
	 * Null until the dependencies are first resolved.
	 */
	protected ISyncAdapter mSyncAdapter;

	protected Presenter<? extends IView> mParentController;
	@SuppressWarnings("rawtypes")
	protected IGenericList<IWeakReference<Presenter>> mFragmentControllerList;

	protected boolean mIsOnStartCalled;

	/**
	 * Indicates that the object has started destroying, this is useful to reject any event handling when the object is
	 * destroying.
	 */
	protected boolean mIsDestroying;

	public Presenter(V view) {
		mMobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
		mViewWeakRef = mMobilePlatformFactory.newWeakReference(view);
		mApplication = mMobilePlatformFactory.getApplication();
		mStringUtils = mMobilePlatformFactory.getStringUtils();
		mEventBus = mMobilePlatformFactory.getEventBus();
		mBuildInfo = mMobilePlatformFactory.getBuildInfo();
		mLogger = mMobilePlatformFactory.getLogger();
		mFragmentControllerList = mMobilePlatformFactory.newList();
	}

	public V getView() {
		return (mViewWeakRef != null) ? mViewWeakRef.get() : null;
	}

	public void onCreate() {
	}

	public void onStart() {
		mIsOnStartCalled = true;
		onStartSubscribe();
	}

	/**
	 * Registers for the dependencies; onDependenciesResolved follows, at once when they are
	 * already loaded.
	 */
	protected void onStartSubscribe() {
		mApplication.getController().onDemandCheckDependencies(this);
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
		onStopUnsubscribe();
	}

	/**
	 * Hook to drop the subscriptions that must not outlive the stop. Subscriptions kept for a
	 * result that another screen publishes stay.
	 */
	protected void onStopUnsubscribe() {
	}

	/**
	 * The view decides where back leads; the presenter has no default navigation.
	 */
	public void onBackPressed() {
	}

	@Override
	public void onDependenciesResolving() {
	}

	@Override
	public void onDependenciesResolved() {
		mSyncAdapter = mMobilePlatformFactory.getSyncAdapter();
	}

	@Override
	public void onDependenciesResolvingFailed() {
	}

	@Override
	public void onEvent(IEvent event) {
	}

	/**
	 * Adds a child presenter (the controller of a fragment or dialog) and makes this its parent.
	 */
	public void addFragmentController(Presenter<? extends IView> controller) {
		mFragmentControllerList.add(mMobilePlatformFactory.<Presenter>newWeakReference(controller));
		controller.mParentController = this;
	}

	/**
	 * Detaches a child presenter without destroying it; its view may still use it. Does nothing
	 * once this presenter is destroyed.
	 */
	@SuppressWarnings("rawtypes")
	public void removeFragmentController(Presenter<? extends IView> controller) {
		if (mFragmentControllerList == null || controller == null) {
			return;
		}
		IWeakReference<Presenter> found = null;
		for (IWeakReference<Presenter> reference : mFragmentControllerList) {
			if (reference.get() == controller) {
				found = reference;
				break;
			}
		}
		if (found != null) {
			mFragmentControllerList.remove(found);
			controller.mParentController = null;
		}
	}

	public Presenter<? extends IView> getParentController() {
		return mParentController;
	}

	public boolean isDestroying() {
		return mIsDestroying;
	}

	protected String getString(String key) {
		return mMobilePlatformFactory.getResourceProvider().getString(key);
	}

	/**
	 * Repeat calls return early. Afterwards the presenter holds no event subscription, getView()
	 * returns null and the other fields are null. Child presenters are released, not destroyed:
	 * their own views destroy them.
	 */
	public void onDestroy() {
		if (mIsDestroying) return;
		mIsDestroying = true;
		mEventBus.unsubscribeAllEventsOf(this);
		mFragmentControllerList.clear();
		mViewWeakRef.release();

		mViewWeakRef = null;
		mFragmentControllerList = null;
		mParentController = null;
		mMobilePlatformFactory = null;
		mApplication = null;
		mStringUtils = null;
		mEventBus = null;
		mBuildInfo = null;
		mLogger = null;
		mSyncAdapter = null;
	}
}
