/*
 * Android platform factory that hands out shared services, created lazily on first request and
 * cached in fields, and builds fresh wrapper objects on every call: dates, calendars, JSON,
 * collections, builders, time zones and weak references. The application, DAO factory, sync
 * adapter and SQLite accessor come in through setters. The resource provider and file accessor
 * read the application as an Android Context, so setApplication has to come first. release() tears
 * the cached services down under mLock and clears the ready flag; get calls made after that build
 * new instances.
 */
package com.tortalia.droid;

import android.content.Context;

import com.tortalia.core.BuildInfo;
import com.tortalia.core.IDateTimeUtils;
import com.tortalia.core.INumberUtils;
import com.tortalia.core.IStringUtils;
import com.tortalia.core.PlatformInfo;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.collection.ISynchronizedList;
import com.tortalia.core.collection.ListBehaviorType;
import com.tortalia.core.collection.MapBehaviorType;
import com.tortalia.core.datatype.ICalendar;
import com.tortalia.core.datatype.IDateTime;
import com.tortalia.core.datatype.IJsonArray;
import com.tortalia.core.datatype.IJsonObject;
import com.tortalia.core.datatype.IStringBuilder;
import com.tortalia.core.eventbus.IEventBus;
import com.tortalia.core.io.IFileAccessor;
import com.tortalia.core.locale.IResourceProvider;
import com.tortalia.core.locale.ITimeZone;
import com.tortalia.core.memorymanagement.IWeakReference;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.core.util.ILogger;
import com.tortalia.core.util.IUUIDGenerator;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.droid.collections.GenericMap;
import com.tortalia.droid.collections.SynchronizedList;
import com.tortalia.droid.diagnostics.AppHealthMonitor;
import com.tortalia.droid.eventbus.EventBus;
import com.tortalia.droid.imageloader.VanilaImageFetcher;
import com.tortalia.droid.location.LocationApi;
import com.tortalia.droid.logger.Logger;
import com.tortalia.droid.storage.FileSystemConnector;
import com.tortalia.droid.util.DateTimeUtils;
import com.tortalia.droid.util.NumberUtils;
import com.tortalia.droid.util.StringUtils;
import com.tortalia.droid.wrappers.CalendarWrapper;
import com.tortalia.droid.wrappers.DateTimeWrapper;
import com.tortalia.droid.wrappers.JsonArrayWrapper;
import com.tortalia.droid.wrappers.JsonObjectWrapper;
import com.tortalia.droid.wrappers.ResourceProvider;
import com.tortalia.droid.wrappers.SpannableStringBuilderWrapper;
import com.tortalia.droid.wrappers.StringBuilderWrapper;
import com.tortalia.droid.wrappers.TimeZoneWrapper;
import com.tortalia.droid.wrappers.UuidGenerator;
import com.tortalia.droid.wrappers.WeakReferenceWrapper;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobileBuildInfo;
import com.tortalia.mobile.MobilePlatformInfo;
import com.tortalia.mobile.core.IApplication;
import com.tortalia.mobile.diagnostics.IAppHealthMonitor;
import com.tortalia.mobile.imageloader.IImageFetcher;
import com.tortalia.mobile.imageloader.ImageApi;
import com.tortalia.mobile.location.ILocationApi;
import com.tortalia.mobile.storage.DAOFactory;
import com.tortalia.mobile.storage.IDAOFactory;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.sync.ISyncAdapter;

import java.lang.reflect.Array;

public class MobilePlatformFactory implements IMobilePlatformFactory{

	/**
	 * Monitor shared by setSyncAdapter, setSqliteAccessor and release(). Each of them changes
	 * fields inside it and then calls notifyAll, so any thread waiting on this object wakes and
	 * can re-read the state.
	 */
	protected final Object mLock = new Object();

	protected ILogger mLogger;
	protected INumberUtils mNumberUtils;
	protected IStringUtils mStringUtils;
	protected IUUIDGenerator mUuidGenerator;
	protected IEventBus mEventBus;
	protected MobileBuildInfo mMobileBuildInfo;
	protected MobilePlatformInfo mMobilePlatformInfo;
	protected IResourceProvider mResourceProvider;
	protected IFileAccessor mFileAccessor;
	protected IDateTimeUtils mDateTimeUtils;
	protected IApplication mApplication;
	protected VanilaImageFetcher mImageFetcher;

	/**
	 * Set true by the constructor and false at the end of release(); setReady can change it either
	 * way.
	 */
	private boolean ready;


	/**
	 * The DAO factory, health monitor and location API fall back to lazily created defaults. The
	 * sync adapter and SQLite accessor have no default and exist only once their setters run.
	 */
	protected IDAOFactory mDAOFactory;
	protected ISqliteAccessor mSqliteAccessor;
	protected IAppHealthMonitor mAppHealthMonitor;
	protected ILocationApi mLocationApi;
	protected ISyncAdapter mSyncAdapter;

	@Override
	public void setApplication(IApplication app) {
		mApplication = app;
	}

	@Override
	public <T extends IDAOFactory> void setDAOFactory(T daoFactory) {
		mDAOFactory = daoFactory;
	}

	@Override
	public void setSyncAdapter(ISyncAdapter syncAdapter) {
		// The assignment and the notifyAll both happen inside the lock, so a woken waiter always
		// sees the new adapter.
		synchronized (mLock) {
			mSyncAdapter = syncAdapter;
			mLock.notifyAll();
		}
	}

	@Override
	public void setSqliteAccessor(ISqliteAccessor accessor) {
		synchronized (mLock) {
			mSqliteAccessor = accessor;
			mLock.notifyAll();
		}
	}

	public MobilePlatformFactory() {
		ready = true;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends BuildInfo> T getBuildInfo() {
		if(mMobileBuildInfo == null)
			mMobileBuildInfo = new MobileBuildInfo();
		return (T)mMobileBuildInfo;
	}

	@Override
	public IEventBus getEventBus() {
		// Created on first call and reused until release() nulls the field; the other get methods
		// built with a null check follow the same rule.
		if(mEventBus == null)
			mEventBus = new EventBus();
		return mEventBus;
	}

	@Override
	public ILogger getLogger() {
		if(mLogger == null)
			mLogger = new Logger();
		return mLogger;
	}

	@Override
	public INumberUtils getNumberUtils() {
		if(mNumberUtils == null)
			mNumberUtils = new NumberUtils();
		return mNumberUtils;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends PlatformInfo> T getPlatformInfo() {
		if(mMobilePlatformInfo == null)
			mMobilePlatformInfo = new MobilePlatformInfo();
		return (T)mMobilePlatformInfo;
	}

	@Override
	public IResourceProvider getResourceProvider() {
		if(mResourceProvider == null)
			mResourceProvider = new ResourceProvider((Context)mApplication);
		return mResourceProvider;
	}

	@Override
	public IStringUtils getStringUtils() {
		if(mStringUtils == null)
			mStringUtils = new StringUtils();
		return mStringUtils;
	}

	@Override
	public IDateTimeUtils getDateTimeUtils() {
		if(mDateTimeUtils == null)
			mDateTimeUtils = new DateTimeUtils();
		return mDateTimeUtils;
	}

	@Override
	public IUUIDGenerator getUUIDGenerator() {
		if(mUuidGenerator == null)
			mUuidGenerator = new UuidGenerator();
		return mUuidGenerator;
	}

	@Override
	public ICalendar newCalendar(IDateTime dateTime, ITimeZone timeZone) {
		return new CalendarWrapper(dateTime, timeZone);
	}

	@Override
	public IDateTime newDateTime() {
		return new DateTimeWrapper();
	}

	@Override
	public IDateTime newDateTime(long timeInMillis) {
		return new DateTimeWrapper(timeInMillis);
	}

	@Override
	public IDateTime newDateTime(String inputDate, String pattern, ITimeZone timeZone) {
		return new DateTimeWrapper(inputDate, pattern, timeZone);
	}

	@Override
	public IJsonArray newJsonArray(String jsonStr) {
		if(jsonStr==null)
			return new JsonArrayWrapper();
		return new JsonArrayWrapper(jsonStr);
	}

	@Override
	public IJsonObject newJsonObject(String jsonStr) {
		if(jsonStr==null)
			return new JsonObjectWrapper();
		return new JsonObjectWrapper(jsonStr);
	}

	@Override
	public boolean isObjectOfType(Object object, Class<?> clazz) {
		// Class.isInstance returns false for a null object, so null never matches; a null clazz
		// throws NullPointerException.
		return clazz.isInstance(object);
	}

	@Override
	public <T> T[] newArray(Class<T> clazz, int count, T defaultValue) {
		@SuppressWarnings("unchecked")
		T[] array = (T[]) Array.newInstance(clazz, count);
		if (defaultValue != null)
			for(int i=0; i<count; i++)
				array[i] = defaultValue;
		return array;
	}

	@Override
	public <T> IGenericList<T> newList() {
		return new GenericList<T>();
	}

	@Override
	public <T> IGenericList<T> newListWith(ListBehaviorType listBehavior) {
		return new GenericList<T>(listBehavior);
	}

	@Override
	public <T> ISynchronizedList<T> newSynchronizedList(IGenericList<T> list) {
		return new SynchronizedList<T>(list);
	}

	@Override
	public <K, V> IGenericMap<K, V> newMap() {
		return new GenericMap<K, V>();
	}

	@Override
	public <K, V> IGenericMap<K, V> newMapWith(MapBehaviorType mapBehavior) {
		return new GenericMap<K, V>(mapBehavior);
	}

	@Override
	public IStringBuilder newStringBuilder() {
		return new StringBuilderWrapper();
	}

	@Override
	public ISpannableStringBuilder newSpannableStringBuilder() {
		return new SpannableStringBuilderWrapper();
	}

	@Override
	public ITimeZone newTimeZone(String olsonIdOrGmtOffsetId, int offsetInMins) {
		return new TimeZoneWrapper(olsonIdOrGmtOffsetId, offsetInMins);
	}

	@Override
	public IFileAccessor getFileAccessor() {
		if(mFileAccessor == null)
			mFileAccessor = new FileSystemConnector((Context)mApplication);
		return mFileAccessor;
	}

	@Override
	public <T> IWeakReference<T> newWeakReference(T object) {
		return new WeakReferenceWrapper<T>(object);
	}

	@Override
	public IAppHealthMonitor getAppHealthMonitor() {
		if (mAppHealthMonitor == null) {
			mAppHealthMonitor = new AppHealthMonitor();
		}
		return mAppHealthMonitor;
	}

	@Override
	public IApplication getApplication() {
		return mApplication;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IDAOFactory> T getDAOFactory() {
		if (mDAOFactory == null)
			mDAOFactory = new DAOFactory();

		return (T) mDAOFactory;
	}

	@Override
	public ILocationApi getLocationApi() {
		if (mLocationApi == null)
			mLocationApi = new LocationApi();
		return mLocationApi;
	}

	@Override
	public IImageFetcher getImageFetcher() {
		if (mImageFetcher == null)
			mImageFetcher = new VanilaImageFetcher();
		return mImageFetcher;
	}

	@Override
	public void setReady(boolean ready) {
		this.ready = ready;
	}

	@Override
	public boolean isReady() {
		return this.ready;
	}

	@Override
	public ISyncAdapter getSyncAdapter() {
		return mSyncAdapter;
	}

	@Override
	public ISqliteAccessor getSqliteAccessor() {
		// Returns null until setSqliteAccessor runs, and again after release() has closed the
		// database.
		return mSqliteAccessor;
	}

	/**
	 * Drops every cached service under mLock so the next get call builds a new one. Services that
	 * hold resources are shut down before their reference is dropped: the event bus is flushed,
	 * the database closed, the DAO factory reset and the image cache unloaded.
	 */
	public void release() {
		synchronized (mLock) {
			mMobileBuildInfo = null;
			mMobilePlatformInfo = null;

			if (mEventBus != null) {
				mEventBus.flushBus();
				mEventBus = null;
			}

			mLogger = null;
			mStringUtils = null;
			mNumberUtils = null;
			mResourceProvider = null;
			mUuidGenerator = null;
			mFileAccessor = null;

			if (mSqliteAccessor != null) {
				mSqliteAccessor.closeSqliteDatabase();
				mSqliteAccessor = null;
			}

			if (mDAOFactory != null) {
				mDAOFactory.reset();
				mDAOFactory = null;
			}

			mAppHealthMonitor = null;
			// From here getApplication returns null, and Context-based services created later
			// receive null until setApplication is called again.
			mApplication = null;
			mSyncAdapter = null;
			mLocationApi = null;

			if (mImageFetcher != null) {
				mImageFetcher.unloadCache();
				mImageFetcher = null;
				// ImageApi.release runs only when this factory had created a fetcher.
				ImageApi.release();
			}

			// Cleared last and still inside the lock, so a thread woken by notifyAll sees ready
			// false together with all the nulled fields.
			ready = false;
			mLock.notifyAll();
		}
	}
}
