/*
 * Base for DAOs whose records form a tree, where each operation takes a child policy: deep, count
 * only, or shallow. The policy-less create, update, delete and async-read overrides inherited from
 * TypedDAO throw UnsupportedOperationException, steering callers to the overloads that take a
 * policy. Deletion checks the database first, clears rows in the DAOs from loadDependableDaoList,
 * and under the deep policy collects descendant uuids through getChildUuidList and removes them in
 * chunks before deleting the row itself. An update deletes without publishing and then calls
 * createRecord with the same policy.
 */
package com.velrodor.messenger.sync.daos;

import android.database.Cursor;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.mobile.job.AsyncToken;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.SqliteObjectLostEvent;

public abstract class TreeTypedDAO<T extends DataObject> extends TypedDAO<T> implements SQLiteQuery.RowMapper<T>{

	/**
	 * Child policies handed to queries, jobs and getChildUuidList. Only the deep policy changes
	 * behaviour inside this class.
	 */
	public static final int CHILD_FETCH_POLICY_DEEP = 0;
	public static final int CHILD_FETCH_POLICY_COUNT_ONLY = 1;
	public static final int CHILD_FETCH_POLICY_SHALLOW = 2;
	
	public TreeTypedDAO(SQLiteTableInfo<T> tableInfo,
			ISqliteAccessor sqLiteAccessor) {
		super(tableInfo, sqLiteAccessor);
	}

	/**
	 * Rows mapped through the plain RowMapper entry point load children with the shallow policy.
	 */
	@Override
	public T toDataObject(Cursor cursor) {
		return toDataObject(cursor, CHILD_FETCH_POLICY_SHALLOW);
	}

	@Override
	public int createRecord(T dto) {
		throw new UnsupportedOperationException("use createRecord(dto, childPolicy");
	}

	@Override
	public AsyncToken<Integer> createRecordAsync(T dto) {
		throw new UnsupportedOperationException("use createRecordAsync(dto, childPolicy");
	}

	@Override
	public int updateRecord(T dto) {
		throw new UnsupportedOperationException("use updateRecord(dto, childPolicy");
	}

	@Override
	public AsyncToken<Integer> updateRecordAsync(T dto) {
		throw new UnsupportedOperationException("use updateRecordAsync(dto, childPolicy");
	}

	/**
	 * Posts a job carrying the dto and policy; the insert itself runs in the job, and the token
	 * reports its result.
	 */
	public AsyncToken<Integer> createRecordAsync(T dto, int childPolicy) {
		if(!isDebug()){
		} else {
			String threadName = Thread.currentThread().getName();
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> createRecordAsync from " + threadName);
		}
		return new SQLiteQuery.CreateAsyncJob<T>(this, dto, childPolicy).post();
	}

	/**
	 * Delete-then-create. The delete clears dependents and, under deep policy, descendants, but
	 * does not publish; the return value comes from createRecord.
	 */
	public int updateRecord(T dto, int childPolicy) {
		if(!isDebug()){
		} else {
			String threadName = Thread.currentThread().getName();
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> updateRecord from " + threadName);
		}
		String primaryKey = mTableInfo.getValueOf(dto, mTableInfo.primaryKey);
		deleteRecordByIdAndPublish(primaryKey, childPolicy, false);
		return createRecord(dto, childPolicy);
	}

	public AsyncToken<Integer> updateRecordAsync(T dto, int childPolicy) {
		if(!isDebug()){
		} else {
			String threadName = Thread.currentThread().getName();
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> updateRecordAsync from " + threadName);
		}
		return new SQLiteQuery.UpdateAsyncJob<T>(this, dto, childPolicy).post();
	}
	/**
	 * Unlike the id-based delete, this asks needDependableDAODeleteCall whether dependent DAOs
	 * should be cleared, then deletes and publishes.
	 */
	public boolean deleteRecord(T dto, int childPolicy) {
		if(!isDebug()){
		} else {
			String threadName = Thread.currentThread().getName();
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> deleteRecordById from " + threadName);
		}
		boolean needDependableDAODeleteCall = needDependableDAODeleteCall(dto);
		String primaryKey = mTableInfo.getValueOf(dto, mTableInfo.primaryKey);
		return deleteRecordByIdAndPublish(primaryKey, childPolicy, true, needDependableDAODeleteCall);
	}

	@Override
	public boolean deleteRecordById(String pk) {
		throw new UnsupportedOperationException("use deleteRecordById(primaryKey, childPolicy");
	}
	
	public boolean deleteRecordById(String pk, int childPolicy) {
		if(!isDebug()){
		} else {
			String threadName = Thread.currentThread().getName();
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> deleteRecordById from " + threadName);
		}
		return deleteRecordByIdAndPublish(pk, childPolicy, true);
	}

	@Override
	public AsyncToken<Boolean> deleteRecordByIdAsync(String pk) {
		throw new UnsupportedOperationException("use deleteRecordByIdAsync(primaryKey, childPolicy");
	}

	public AsyncToken<Boolean> deleteRecordByIdAsync(String pk, int childPolicy) {
		if(!isDebug()){
		} else {
			String threadName = Thread.currentThread().getName();
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> deleteRecordByIdAsync from " + threadName + " pk " + pk);
		}
		return new SQLiteQuery.DeleteAsyncJob<T>(this, pk, childPolicy, true).post();
	}

	@Override
	public boolean deleteRecordByIdAndPublish(String primaryKey, boolean isPublishable) {
		throw new UnsupportedOperationException("use deleteRecordByIdAndPublish(primaryKey, childPolicy, isPublishable");
	}

	/**
	 * Defaults to clearing dependent DAO rows as well.
	 */
	public boolean deleteRecordByIdAndPublish(String primaryKey, int childPolicy, boolean isPublishable) {
		return deleteRecordByIdAndPublish(primaryKey, childPolicy, isPublishable, true);
	}

	@Override
	public boolean deleteRecordByIdAndPublish(String primaryKey, boolean isPublishable, boolean needDependableDAODelete) {
		throw new UnsupportedOperationException("use deleteRecordByIdAndPublish(primaryKey, childPolicy, isPublishable, needDependableDAODelete");
	}

	/**
	 * Returns false and publishes SqliteObjectLostEvent when the database cannot be recovered;
	 * otherwise the result comes from deleting the row by primary key.
	 */
	public boolean deleteRecordByIdAndPublish(String primaryKey, int childPolicy, boolean isPublishable, boolean needDependableDAODelete) {
		if(!isDebug()){
		} else {
			String threadName = Thread.currentThread().getName();
			if(mTableInfo.name.contains("Message") && !Thread.currentThread().getName().contains("io_job")) {
				System.out.println("IOSensitiveDebug : MessageDAO - delete : primaryKey : "+ primaryKey + " : thread name : " + threadName);
			}
			System.out.println("IOSensitiveDebug : DAOThreadDebug : " + mTableInfo.name + "DAO -> deleteRecordByIdAndPublish from primaryKey : "+ primaryKey + " : thread name : " + threadName);
		}
		if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return false;
       }
       if(needDependableDAODelete) {
       	IGenericList<TypedDAO<?>> dependableDaoList = loadDependableDaoList();
			if(dependableDaoList != null && dependableDaoList.size() > 0) {
				// Dependents are cleared only when the parent row still exists; if it is already
				// gone, they are left in place.
				T dataObject = getRecord(primaryKey);	if(dataObject != null) {
					deleteDependableRecords(dataObject, primaryKey, dependableDaoList);
				}	}
		}
		// deep policy also removes all child records
		if(childPolicy == CHILD_FETCH_POLICY_DEEP) {
			IGenericList<String> uuidList = new GenericList<String>();
			// The list holds only descendants; the row itself is removed by the final delete
			// below.
			uuidList = this.getChildUuidList(primaryKey, childPolicy, uuidList);
			deleteRecordByIdListChunkByChunk(uuidList);
		}
		return deleteRecordByColumn(mTableInfo.primaryKey, primaryKey);
	}

	/**
	 * Deletes rows in each dependent DAO whose foreignKey column equals the parent key. dataObject
	 * is not read here but is available to overrides.
	 */
	protected void deleteDependableRecords(T dataObject, String primaryKey, IGenericList<TypedDAO<?>> dependableDaoList) {
		for(TypedDAO<?> dependableDao : dependableDaoList ) {
			dependableDao.deleteRecordByColumn(dependableDao.getTableInfo().foreignKey, primaryKey);
		}
	}

	/**
	 * Under deep policy each id is added after its descendants. For ids [a, b] where a has child
	 * a1, the list becomes [a1, a, b]. Other policies delete the given ids as they are. Dependent
	 * DAOs are not cleared on this path.
	 */
	public boolean deleteRecordByIdList(IGenericList<String> listOfIds, int childPolicy) {
		if(!isDebug()){
		} else {
			String threadName = Thread.currentThread().getName();
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> deleteRecordByIdList from " + threadName);
		}
		IGenericList<String> uuidList = new GenericList<String>();
		if(childPolicy == CHILD_FETCH_POLICY_DEEP ) {
			for(String primaryKey : listOfIds) {
				uuidList =	this.getChildUuidList(primaryKey, childPolicy, uuidList);
				uuidList.add(primaryKey);
			}
		} else {
			uuidList = listOfIds;
		}
		return deleteRecordByIdListChunkByChunk(uuidList);
	}

	@Override
	public AsyncToken<T> getRecordAsync(String primaryKey) {
		throw new UnsupportedOperationException("use getRecordAsync(primaryKey, childPolicy");
	}

	/**
	 * Looks up the row by primary key and passes the child policy to the query, which controls how
	 * children are loaded for the result.
	 */
	public AsyncToken<T> getRecordAsync(String primaryKey, int childPolicy){
		if (!isDebug()) {
        	
        } else {
			String threadName = Thread.currentThread().getName();
			System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecordAsync from " + threadName);
        }
		String query = "SELECT * FROM " + mTableInfo.name + " WHERE " + mTableInfo.primaryKey +  " =?";
		String[] args = new String[] {String.valueOf(primaryKey)};
		SQLiteQuery<T> sqliteQuery = new SQLiteQuery<T>(mDatabase, query, args, this, childPolicy);
		return sqliteQuery.getRecordAsync();
	}
	
	/**
	 * The returned list replaces the caller's accumulator, so implementations must return the
	 * passed list with any earlier entries kept.
	 */
	protected abstract IGenericList<String> getChildUuidList(String primaryKey, int childPolicy, IGenericList<String> uuidList) ;
	public abstract int createRecord(T dto, int childPolicy) ;
	/**
	 * No-op by default; subclasses that handle request codes override it.
	 */
	public void deleteRecordByRequestCode(int requestCode, int childPolicy, String[] args) {
		// override it if needed
	}
}
