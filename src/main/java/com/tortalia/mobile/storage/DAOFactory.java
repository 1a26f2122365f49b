/*
 * Hands out one LookUpDAO per file name and caches both the class resolved from a class name and
 * the DAO built for each file name. When no file name is given, the class's simple name is used
 * instead. The factory also serves as the SQLite open listener: open and failed-open callbacks
 * store the accessor, while close and reset drop it. Those callbacks, isSqliteAccessible and reset
 * run under mLock, but getLookUpDAO does not take the lock.
 */
package com.tortalia.mobile.storage;

import com.tortalia.core.IPlatformFactory;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.datatype.IStringBuilder;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.IComparableObject;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;

public class DAOFactory extends VanilaObject implements IComparableObject, IDAOFactory{

		public static final String CLASS_NAME = "com.tortalia.mobile.storage.DAOFactory";
	
	
		/*
		 * Lookup-Lookup class
		 */
		private IGenericMap<String, Class<? extends DataObject>> mClassLookUp;
		/**
		 * Keyed by file name, not class name, so a request naming a file already in use gets that
		 * file's DAO even when the class name differs.
		 */
		private IGenericMap<String, LookUpDAO<? extends DataObject>> mLookUpLookUp;
		
		
		/**
		 * Set by both open callbacks and cleared by nullify; subclasses may read it.
		 */
		protected ISqliteAccessor mSqliteAccessor;
		
		private final Object mLock = new Object();
		private IPlatformFactory mPlatformFactory;	
	
		public DAOFactory() {
			init();
		}
		
		private void init() {
			mPlatformFactory = PlatformFactoryLocator.getPlatformFactory();
			
			mClassLookUp = mPlatformFactory.newMap();
			mLookUpLookUp = mPlatformFactory.newMap();
			
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public <T extends DataObject> LookUpDAO<T> getLookUpDAO(String className, String fileName) {
			
			// A null or "" file name both mean the default name. For example, with "a.b.Foo" and
			// "", a cached class gives the name "Foo" and the cached DAO is looked up; with no
			// cached class, the name stays null and is filled in after Class.forName.
			boolean isFileNameEmpty = (fileName == null || fileName.equals("")) ;
			LookUpDAO<T> dao = null;
			
			if (isFileNameEmpty) {
				// Reset to null so that "" is never used as a map key.
				fileName = null;
				Class<? extends DataObject> metaClass = mClassLookUp.get(className);
				if (metaClass != null){
					fileName = metaClass.getSimpleName();
				}
			}
			
			if (fileName != null) {
				// The cast is unchecked, so the stored DAO's element type is not compared with T.
				dao = (LookUpDAO<T>) mLookUpLookUp.get(fileName);
			}
				
			
			if (dao == null) {
			
				try {
					Class<T> metaClass = (Class<T>) Class.forName(className);
					if (fileName == null) {
						fileName = metaClass.getSimpleName();
					}
					
					// The class is remembered so that a later call with an empty file name can
					// work out the file name without reflection.
					mClassLookUp.put(className,metaClass);
					
					dao = new LookUpDAO<T>(fileName, mPlatformFactory.getFileAccessor());
					mLookUpLookUp.put(fileName, dao);
					
					
				} catch (ClassNotFoundException e) {
					// For an unknown class nothing is cached and the method returns null.
					e.printStackTrace();
				}
				
				
			}
			
			return dao;
		}
		
		

	
		/*
		 * Database open-close
		 */
		@Override
		public void onSQLiteDatabaseFailedToOpen(ISqliteAccessor accessor) {
			// The accessor is stored even on failure; isSqliteAccessible still reports false
			// unless that accessor says its database is open.
			synchronized (mLock) {
				mSqliteAccessor = accessor;

				if (isDebugBuild())
					System.out.println("SQLDebug : " + this + " onSQLiteDatabaseFailedToOpen : " + accessor);
				
				mLock.notifyAll();
			}

		}
	
		@Override
		public void onSQLiteDatabaseOpen(ISqliteAccessor accessor) {
			synchronized (mLock) {
				mSqliteAccessor = accessor;

				if (isDebugBuild())
					System.out.println("SQLDebug : " + this + " onSQLiteDatabaseOpen : " + accessor);

				mLock.notifyAll();
			}

		}

		@Override
		public void onSQLiteDatabaseClose(ISqliteAccessor accessor) {
			synchronized (mLock) {
				if (isDebugBuild())
					System.out.println("SQLDebug : " + this + " onSQLiteDatabaseClose : " + accessor);

				// The platform factory's copy of the accessor is cleared as well as this object's
				// copy.
				MobilePlatformFactoryLocator.getMobilePlatformFactory().setSqliteAccessor(null);
				nullify();

				mLock.notifyAll();
			}

		}
	
		/*
		 * Database open checks
		 */
		@Override
		public boolean isSqliteAccessible() {
			synchronized (mLock) {
				// True only when an accessor is present and it reports its database as open.
				boolean result = (mSqliteAccessor != null) && (mSqliteAccessor.isSqliteDatabaseOpen());
				
			
				mLock.notifyAll();
				
				return result;
			}
		}
	
		@Override
		public boolean isDAOIntegrityOK() {
			return isSqliteAccessible();
		}

		@Override
		public ISyncStatsDAO getSyncStatsDAO() {
			// No sync-stats DAO is provided here, so callers get null.
			return null;
		}
	
	
		protected void nullify() {
			synchronized (mLock) {
				mSqliteAccessor = null;

			}
		}
	
		@Override
		public void reset() {
			synchronized (mLock) {

				// After clearing, the next getLookUpDAO builds new DAO instances, so DTOs cached
				// in the old ones are no longer reached.
				mClassLookUp.clear();
				mLookUpLookUp.clear();

				nullify();
			
				if (isDebugBuild()) {
					System.out.println("SQLDebug : " + this +" reset()");
				}
			
				mLock.notifyAll();
			}			
		}
	
		@Override
		public String stringify() {
			IStringBuilder strBuilder = mPlatformFactory.newStringBuilder();
			
			strBuilder.appendString( "DAOFactory{")
						.appendString( "mClassLookUp="  )
						.appendString( mClassLookUp.stringify())
					
						.appendString("mLookUpLookUp=")
						.appendString(mLookUpLookUp.stringify())
						;
			return strBuilder.stringify();
		}
	
		private boolean isDebugBuild() {
			// Build info is read on every call instead of being cached.
			return MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild();
		}

		@Override
		public boolean isEqualsTo(IComparableObject comparable) {
			// Delegates to equals and hashCode, so the two flavours stay consistent.
			return this.equals(comparable);
		}

		@Override
		public int hashOfObject() {
			return this.hashCode();
		}

		@Override
		public boolean isInstanceOf(Class<?> clz) {
			// A null class gives false; otherwise the result is true for this class, its
			// superclasses and its interfaces.
			return (clz != null) && (clz.isAssignableFrom(this.getClass()));
		}

	}
