package com.tortalia.droid.sync.daos;

import android.database.Cursor;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.mobile.job.AsyncToken;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.SqliteObjectLostEvent;

/**
 * A typed DAO for records that form a tree; most operations take a child
 * policy telling how deep children are handled.
 *
 * @param <T> the data object type
 */
public abstract class TreeTypedDAO<T extends DataObject> extends TypedDAO<T> implements SQLiteQuery.RowMapper<T> {

    /**
     * Only CHILD_FETCH_POLICY_DEEP changes what the delete paths in this class do. SHALLOW is the
     * default for row mapping. COUNT_ONLY is passed on unchanged to subclasses and queries.
     */
    public static final int CHILD_FETCH_POLICY_DEEP = 0;
    public static final int CHILD_FETCH_POLICY_COUNT_ONLY = 1;
    public static final int CHILD_FETCH_POLICY_SHALLOW = 2;

    /**
     * @param sqliteTableInfo table description
     * @param sqliteAccessor  database accessor
     */
    public TreeTypedDAO(SQLiteTableInfo<T> sqliteTableInfo, ISqliteAccessor sqliteAccessor) {
        super(sqliteTableInfo, sqliteAccessor);
    }

    /**
     * This method will map a Cursor row into a Data Object using the shallow
     * child policy.
     *
     * @param cursor An instance of Cursor for the current row in the result set
     * @return T
     */
    @Override
    public T toDataObject(Cursor cursor) {
        // Rows mapped through the RowMapper interface without a policy use the shallow one.
        return toDataObject(cursor, CHILD_FETCH_POLICY_SHALLOW);
    }

    /**
     * Not supported; use the variant taking a child policy.
     *
     * @param dto dto
     * @return never returns
     */
    @Override
    public int createRecord(T dto) {
        // The single-argument overrides throw so that every create, update, delete and fetch call
        // states a child policy explicitly.
        throw new UnsupportedOperationException("use createRecord(dto, childPolicy");
    }

    /**
     * Not supported; use the variant taking a child policy.
     *
     * @param dto The DTO containing the datas to be inserted or replaced
     * @return never returns
     */
    @Override
    public AsyncToken<Integer> createRecordAsync(T dto) {
        throw new UnsupportedOperationException("use createRecordAsync(dto, childPolicy");
    }

    /**
     * Not supported; use the variant taking a child policy.
     *
     * @param dto The DTO containing the datas to be updated
     * @return never returns
     */
    @Override
    public int updateRecord(T dto) {
        throw new UnsupportedOperationException("use updateRecord(dto, childPolicy");
    }

    /**
     * Not supported; use the variant taking a child policy.
     *
     * @param dto The DTO containing the datas to be updated
     * @return never returns
     */
    @Override
    public AsyncToken<Integer> updateRecordAsync(T dto) {
        throw new UnsupportedOperationException("use updateRecordAsync(dto, childPolicy");
    }

    /**
     * This method will create a new instance of Async Job and returns the handle
     * of do the actual job in the background thread.
     *
     * @param dto         The DTO containing the datas to be inserted or replaced
     * @param childPolicy The level of sub levels
     * @return AsyncToken
     */
    public AsyncToken<Integer> createRecordAsync(T dto, int childPolicy) {
        if (isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> createRecordAsync from " + Thread
                    .currentThread()
                    .getName());
        }
        return new SQLiteQuery.CreateAsyncJob<T>(this, dto, childPolicy).post();
    }

    /**
     * Updates a record by deleting it (unpublished) and creating it again.
     *
     * @param dto         The DTO containing the datas to be updated
     * @param childPolicy The level of sub levels
     * @return the result of createRecord(dto, childPolicy)
     */
    public int updateRecord(T dto, int childPolicy) {
        if (isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> updateRecord from " + Thread
                    .currentThread()
                    .getName());
        }
        // The delete goes through the three-argument overload, which always asks for dependable
        // deletion. An update therefore also clears rows in dependable tables that reference this
        // key, plus the children under the deep policy. The delete result is ignored, so a missing
        // row makes this a plain create.
        String primaryKey = mTableInfo.getValueOf(dto, mTableInfo.primaryKey);
        deleteRecordByIdAndPublish(primaryKey, childPolicy, false);
        return createRecord(dto, childPolicy);
    }

    /**
     * This method will create a new instance of Async Job and returns the handle
     * of do the actual job in the background thread.
     *
     * @param dto         The DTO containing the datas to be updated
     * @param childPolicy The level of sub levels
     * @return AsyncToken
     */
    public AsyncToken<Integer> updateRecordAsync(T dto, int childPolicy) {
        if (isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> updateRecordAsync from " + Thread
                    .currentThread()
                    .getName());
        }
        return new SQLiteQuery.UpdateAsyncJob<T>(this, dto, childPolicy).post();
    }

    /**
     * This method will delete the given record from the local sqlite storage.
     *
     * @param dto         The DTO to be deleted
     * @param childPolicy The level of sub levels
     * @return if the delete operation succeeded or not
     */
    public boolean deleteRecord(T dto, int childPolicy) {
        if (isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> deleteRecordById from " + Thread
                    .currentThread()
                    .getName());
        }

        // Whether dependable records are deleted is decided per record here, whereas
        // deleteRecordById always removes them.
        boolean doDependableDelete = needDependableDAODeleteCall(dto);
        return deleteRecordByIdAndPublish(mTableInfo.getValueOf(dto, mTableInfo.primaryKey), childPolicy,
                true, doDependableDelete);
    }

    /**
     * Not supported; use the variant taking a child policy.
     *
     * @param primaryKey The primaryKey of the data to be deleted
     * @return never returns
     */
    @Override
    public boolean deleteRecordById(String primaryKey) {
        throw new UnsupportedOperationException("use deleteRecordById(primaryKey, childPolicy");
    }

    /**
     * This method will delete a record in the local sqlite storage.
     *
     * @param primaryKey  The primaryKey of the data to be deleted
     * @param childPolicy The level of sub levels
     * @return if the delete operation succeeded or not
     */
    public boolean deleteRecordById(String primaryKey, int childPolicy) {
        if (isDebug()) {
            System.out.println(
                    "DAOThreadDebug : " + mTableInfo.name + "DAO -> deleteRecordById from " + Thread
                            .currentThread()
                            .getName());
        }
        // The three-argument overload always requests dependable deletion.
        return deleteRecordByIdAndPublish(primaryKey, childPolicy, true);
    }

    /**
     * Not supported; use the variant taking a child policy.
     *
     * @param primaryKey primaryKey
     * @return never returns
     */
    @Override
    public AsyncToken<Boolean> deleteRecordByIdAsync(String primaryKey) {
        throw new UnsupportedOperationException("use deleteRecordByIdAsync(primaryKey, childPolicy");
    }

    /**
     * This method will create a new instance of Async Job and returns the handle
     * of do the actual job in the background thread.
     *
     * @param primaryKey  The primaryKey of the data to be deleted
     * @param childPolicy The level of sub levels
     * @return AsyncToken
     */
    public AsyncToken<Boolean> deleteRecordByIdAsync(String primaryKey, int childPolicy) {
        if (isDebug()) {
            System.out
                    .println("DAOThreadDebug : " + mTableInfo.name + "DAO -> deleteRecordByIdAsync from " + Thread
                            .currentThread()
                            .getName() + " pk " + primaryKey);
        }
        return new SQLiteQuery.DeleteAsyncJob<T>(this, primaryKey, childPolicy, true).post();
    }

    /**
     * Not supported; use the variant taking a child policy.
     *
     * @param primaryKey  The primaryKey of the data to be deleted
     * @param isPublished publish flag
     * @return never returns
     */
    @Override
    public boolean deleteRecordByIdAndPublish(String primaryKey, boolean isPublished) {
        throw new UnsupportedOperationException("use deleteRecordByIdAndPublish(primaryKey, childPolicy, isPublishable");
    }

    /**
     * Deletes a record, including its dependable records.
     *
     * @param primaryKey  The primaryKey of the data to be deleted
     * @param childPolicy The level of sub levels
     * @param isPublished publish flag
     * @return if the delete operation succeeded or not
     */
    public boolean deleteRecordByIdAndPublish(String primaryKey, int childPolicy, boolean isPublished) {
        return deleteRecordByIdAndPublish(primaryKey, childPolicy, isPublished, true);
    }

    /**
     * Not supported; use the variant taking a child policy.
     *
     * @param primaryKey              The primaryKey of the data to be deleted
     * @param isPublished             publish flag
     * @param needDependableDAODelete need dependable dao delete
     * @return never returns
     */
    @Override
    public boolean deleteRecordByIdAndPublish(String primaryKey, boolean isPublished,
                                              boolean needDependableDAODelete) {
        throw new UnsupportedOperationException(
                "use deleteRecordByIdAndPublish(primaryKey, childPolicy, isPublishable, needDependableDAODelete");
    }

    /**
     * Deletes a record; with the deep policy its children are deleted too.
     *
     * @param primaryKey              The primaryKey of the data to be deleted
     * @param childPolicy             The level of sub levels
     * @param isPublished             publish flag; not used by this implementation
     * @param needDependableDAODelete need dependable dao delete
     * @return if the delete operation succeeded or not
     */
    public boolean deleteRecordByIdAndPublish(String primaryKey, int childPolicy, boolean isPublished,
                                              boolean needDependableDAODelete) {

        if (isDebug()) {
            // Extra trace for tables whose name contains "Message" when the delete runs on a
            // thread whose name lacks "io_job".
            if (mTableInfo.name.contains("Message")) {
                if (!Thread
                        .currentThread()
                        .getName()
                        .contains("io_job")) {
                    System.out.println("IOSensitiveDebug : MessageDAO - delete : primaryKey : " + primaryKey
                            + " : thread name : " + Thread.currentThread().getName());
                }
            }
            System.out
                    .println("IOSensitiveDebug : DAOThreadDebug : " + mTableInfo.name + "DAO -> deleteRecordByIdAndPublish from primaryKey : " + primaryKey + " : thread name : " + Thread
                            .currentThread()
                            .getName());
        }
        // The loss check runs before any dependable, child or parent row is touched, so a lost
        // database deletes nothing.
        if (!fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return false;
        }
        if (needDependableDAODelete) {
            // Dependable rows are reached through the loaded record. If the primary key has no
            // row, dependable records that still point at it are left in place. They are removed
            // before the record's children and the record itself.
            IGenericList<TypedDAO<?>> dependableDAOList = loadDependableDaoList();
            if (dependableDAOList != null && dependableDAOList.size() > 0) {
                T dto = getRecord(primaryKey);
                if (dto != null) {
                    deleteDependableRecords(dto, primaryKey, dependableDAOList);
                }
            }
        }

        IGenericList<String> uuidList;
        if (childPolicy == TreeTypedDAO.CHILD_FETCH_POLICY_DEEP) {
            // Descendants are collected into a fresh list and deleted first. That result is
            // ignored, so the return value below reflects only the row for primaryKey.
            uuidList = getChildUuidList(primaryKey, childPolicy, new GenericList<String>());
            deleteRecordByIdListChunkByChunk(uuidList);
        }
        return deleteRecordByColumn(mTableInfo.primaryKey, primaryKey);
    }

    /**
     * @param dto                  dto
     * @param primaryKey           primaryKey
     * @param dependableDAOPopList dependableDAOPopList
     */
    protected void deleteDependableRecords(T dto, String primaryKey, IGenericList<TypedDAO<?>> dependableDAOPopList) {
        // Each dependable DAO removes the rows whose foreign key column, taken from its own table
        // info, equals primaryKey. Subclasses may override this to delete differently.
        for (TypedDAO<?> child : dependableDAOPopList) {
            child.deleteRecordByColumn(child.getTableInfo().foreignKey, primaryKey);
        }
    }

    /**
     * Implementations append the child uuids of primaryKey to childList and return it.
     * deleteRecordByIdList feeds each return value into the next call, so the result must keep the
     * entries already collected.
     */
    protected abstract IGenericList<String> getChildUuidList(String primaryKey, int childPolicy,
                                                             IGenericList<String> childList);

    /**
     * Delete the records whose uuids in the given list
     *
     * @param uuidList    The data uuid to be deleted
     * @param childPolicy The level of sub levels
     * @return if the delete operation succeeded or not
     */
    public boolean deleteRecordByIdList(IGenericList<String> uuidList, int childPolicy) {
        if (isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> deleteRecordByIdList from " + Thread
                    .currentThread()
                    .getName());
        }
        IGenericList<String> childList = new GenericList<String>();
        if (childPolicy == TreeTypedDAO.CHILD_FETCH_POLICY_DEEP) {
            // Each uuid is added after its own children. Example: [A, B], where getChildUuidList
            // appends a1 and a2 for A and nothing for B, becomes [a1, a2, A, B]. A uuid that is
            // also a descendant of another entry appears twice.
            for (String uuid : uuidList) {
                childList = getChildUuidList(uuid, childPolicy, childList);
                childList.add(uuid);
            }
            uuidList = childList;
        }
        // With any other policy only the listed uuids are deleted, and this path never removes
        // dependable records.
        return deleteRecordByIdListChunkByChunk(uuidList);
    }

    /**
     * Empty here; calling it has no effect unless a subclass overrides it.
     */
    public void deleteRecordByRequestCode(int requestCode, int resultCode, String[] primaryKeyValues) {

    }

    /**
     * Not supported; use the variant taking a child policy.
     *
     * @param primaryKey primaryKey
     * @return never returns
     */
    @Override
    public AsyncToken<T> getRecordAsync(String primaryKey) {
        throw new UnsupportedOperationException("use getRecordAsync(primaryKey, childPolicy");
    }

    /**
     * This method will create a new instance of Async Job and returns the handle
     * of do the actual job in the background thread.
     *
     * @param primaryKey  primaryKey
     * @param childPolicy The level of sub levels
     * @return AsyncToken
     */
    public AsyncToken<T> getRecordAsync(String primaryKey, int childPolicy) {
        if (isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecordAsync from " + Thread
                    .currentThread()
                    .getName());
        }
        // Table and key names come from the table info and are joined into the SQL; only the key
        // value is bound. A null key becomes the text "null".
        final String sql = "SELECT * FROM " + mTableInfo.name + " WHERE " + mTableInfo.primaryKey + " =?";
        final String[] values = {String.valueOf(primaryKey)};

        // This DAO is passed as the row mapper, together with the policy, to map the fetched row.
        SQLiteQuery<T> query = new SQLiteQuery<T>(mDatabase, sql, values, this, childPolicy);
        return query.getRecordAsync();
    }

    public abstract int createRecord(T dto, int childPolicy);

}
