/*
 * Stores queued network requests as rows of the SQLite table NetRequest, one column per
 * NetRequestDTO field, and reads them back as DTOs or lists of DTOs. Before touching the table,
 * the methods call fixSQLiteDatabaseLoss, which re-binds this object to the sync adapter queue's
 * database accessor. If no database is available, they publish a SqliteObjectLostEvent and return
 * a sentinel: -1, false or null. A successful insert publishes the inserted DTO on the mobile
 * platform event bus. Every read goes through the private GetRecord(Cursor), and an update is a
 * delete by UniqueId followed by a fresh insert.
 */
package com.tortalia.droid.sync.daos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.droid.storage.SqliteDataAccessObject;
import com.tortalia.droid.sync.NetRequestQueue;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.SqliteObjectLostEvent;
import com.tortalia.mobile.sync.ISyncAdapter;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;

/**
 * The Class NetRequestDAO.
 */
public class NetRequestDAO extends SqliteDataAccessObject {

    /** The Constant TAG. */
    private final static String TAG = "NetRequestDAO";

    /**
     * Instantiates a new net request dao.
     * 
     * @param iSqliteDatabaseAccessor
     *            the i sqlite database accessor
     */
    public NetRequestDAO(ISqliteAccessor iSqliteDatabaseAccessor) {
        super(iSqliteDatabaseAccessor);
    }

    /**
     * Creates the record.
     * 
     * @param iNetRequestDTO
     *            the i net request dto
     * @return the int
     */
    public int CreateRecord(NetRequestDTO iNetRequestDTO) {

        // A DTO whose CRUDOperation is "D" is never stored and yields -1. This check runs before
        // the database check, so no SqliteObjectLostEvent is published for it.
        if (iNetRequestDTO.CRUDOperation.equals("D")) {
            return -1;
        }

        // Failure means no database is reachable even after re-binding, so the insert is abandoned
        // with -1 and listeners are told the SQLite object was lost.
        if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return -1;
        }

        // Placeholder positions 1 to 20 follow this column list exactly. Adding, removing or
        // reordering a column means renumbering every bind call below and the matching read in
        // GetRecord(Cursor).
        SQLiteStatement i_SQLiteStatement = mDatabase.compileStatement(
            "INSERT INTO NetRequest (UniqueId, RequestType, ResponseType, NetworkOperationType, ClearCacheFlag, CurrentDataFormat, " +
            "Url, IsSynchronousRequest, DelegateClassName, RequestString, FailureCount, CreatedDateTime, ProtocolVersion, Priority, CRUDType, " +
            "PollingIntervalInMillis, TreatAnyKindOfResponseAsSuccess, SubscribedFailureTypeNotifyingList, ContainedObjectUniqueId, RetryLimitOnFailure) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

        // Each nullable string field is bound with bindNull when it is null, so the column holds
        // SQL NULL, and GetRecord later reads it back as null through getString.
        if (null != iNetRequestDTO.UniqueId) {
            i_SQLiteStatement.bindString(1, iNetRequestDTO.UniqueId);
        }
        else {
            i_SQLiteStatement.bindNull(1);
        }

        if (null != iNetRequestDTO.RequestType) {
            i_SQLiteStatement.bindString(2, iNetRequestDTO.RequestType);
        }
        else {
            i_SQLiteStatement.bindNull(2);
        }

        if (null != iNetRequestDTO.ResponseType) {
            i_SQLiteStatement.bindString(3, iNetRequestDTO.ResponseType);
        }
        else {
            i_SQLiteStatement.bindNull(3);
        }

        // Numeric and flag fields are bound with bindLong, so int values are widened to long and
        // stored as SQLite integers.
        i_SQLiteStatement.bindLong(4, iNetRequestDTO.NetworkOperationType);
        i_SQLiteStatement.bindLong(5, iNetRequestDTO.ClearCacheFlag);
        i_SQLiteStatement.bindLong(6, iNetRequestDTO.CurrentDataFormat);

        if (null != iNetRequestDTO.Url) {
            i_SQLiteStatement.bindString(7, iNetRequestDTO.Url);
        }
        else {
            i_SQLiteStatement.bindNull(7);
        }

        i_SQLiteStatement.bindLong(8, iNetRequestDTO.IsSynchronousRequest);

        if (null != iNetRequestDTO.DelegateClassName) {
            i_SQLiteStatement.bindString(9, iNetRequestDTO.DelegateClassName);
        }
        else {
            i_SQLiteStatement.bindNull(9);
        }

        if (null != iNetRequestDTO.RequestString) {
            i_SQLiteStatement.bindString(10, iNetRequestDTO.RequestString);
        }
        else {
            i_SQLiteStatement.bindNull(10);
        }

        i_SQLiteStatement.bindLong(11, iNetRequestDTO.FailureCount);
        i_SQLiteStatement.bindLong(12, iNetRequestDTO.CreatedDateTime);

        if (null != iNetRequestDTO.ProtocolVersion) {
            i_SQLiteStatement.bindString(13, iNetRequestDTO.ProtocolVersion);
        }
        else {
            i_SQLiteStatement.bindNull(13);
        }

        i_SQLiteStatement.bindLong(14, iNetRequestDTO.Priority);
        // CRUDType is read back at GetRecord with a char cast, so here the char is widened to its
        // code. A 'C' would be stored as 67.
        i_SQLiteStatement.bindLong(15, iNetRequestDTO.CRUDType);
        i_SQLiteStatement.bindLong(16, iNetRequestDTO.PollingIntervalInMillis);
        i_SQLiteStatement.bindLong(17, iNetRequestDTO.TreatAnyKindOfResponseAsSuccess);

        // The list is flattened into one string joined with the separator "!~*~!". GetRecord
        // splits on the same literal, so the two must stay identical.
        if (null != iNetRequestDTO.SubscribedFailureTypeNotifyingList) { // # check & bind CSV
                                                                         // string object
            i_SQLiteStatement.bindString(18, iNetRequestDTO.getCSVRepresentationOfSubscribedFailureTypeNotifyingList("!~*~!"));
        }
        else {
            i_SQLiteStatement.bindNull(18);
        }

        if (null != iNetRequestDTO.ContainedObjectUniqueId) {
            i_SQLiteStatement.bindString(19, iNetRequestDTO.ContainedObjectUniqueId);
        }
        else {
            i_SQLiteStatement.bindNull(19);
        }

        i_SQLiteStatement.bindLong(20, iNetRequestDTO.RetryLimitOnFailure);

        // executeInsert returns the new row id, or -1 when the insert fails. The id is narrowed to
        // int, and that int is what callers receive.
        int i_CreatedRecordId = (int)i_SQLiteStatement.executeInsert();
        // The statement is compiled anew on each call, so it is cleared and closed here rather
        // than cached.
        i_SQLiteStatement.clearBindings();
        i_SQLiteStatement.close();
        // Only a positive row id counts as success, so the DTO is announced on the event bus only
        // after it is actually stored.
        if (i_CreatedRecordId > 0) {
            MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(iNetRequestDTO);
        }
        return i_CreatedRecordId;
    }

    /**
     * Delete net request by id.
     * 
     * @param iId
     *            the id
     * @return true, if successful
     */
    public boolean DeleteNetRequestById(String iId) {

        // Delegates with isPublish set to true.
        return DeleteNetRequestByIdAndPublish(iId, true);
    }

    /**
     * Delete net request by id and publish.
     * 
     * @param iId
     *            the id
     * @param isPublish
     *            the is publish
     * @return true, if successful
     */
    public boolean DeleteNetRequestByIdAndPublish(String iId, boolean isPublish) {

        if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return false;
        }

        // String.valueOf turns a null id into the text "null", so a null argument matches only a
        // row whose UniqueId is literally that text.
        int numberOfRowsAffected = mDatabase.delete("NetRequest", "UniqueId =?", new String[] { String.valueOf(iId) });
        // An id with no matching row gives false, not an error, so false here does not tell a
        // missing row from a lost database.
        return numberOfRowsAffected > 0;
    }

    /**
     * Delete all.
     * 
     * @return true, if successful
     */
    public boolean DeleteAll() {

        if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return false;
        }

        // A null where clause removes every row. On an already empty table this still returns
        // false, because no rows were affected.
        int numberOfRowsAffected = mDatabase.delete("NetRequest", null, null);
        return numberOfRowsAffected > 0;
    }

    /**
     * Delete net requests by crud operation.
     * 
     * @param iCrudType
     *            the crud type
     * @return true, if successful
     */
    public boolean DeleteNetRequestsByCRUDOperation(int iCrudType) {

        if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return false;
        }

        // The CRUD code is passed as its decimal text. A CRUDType stored from 'U' would be matched
        // with "85".
        int numberOfRowsAffected = mDatabase.delete("NetRequest", "CRUDType =?", new String[] { String.valueOf(iCrudType) });
        return numberOfRowsAffected > 0;
    }

    /**
     * Delete net requests by request type.
     * 
     * @param iRequestType
     *            the request type
     * @return true, if successful
     */
    public boolean DeleteNetRequestsByRequestType(String iRequestType) {

        if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return false;
        }

        int numberOfRowsAffected = mDatabase.delete("NetRequest", "RequestType =?", new String[] { String.valueOf(iRequestType) });
        return numberOfRowsAffected > 0;
    }

    /**
     * Delete net requests where request types in.
     * 
     * @param iRequestTypes
     *            the request types
     * @return true, if successful
     */
    public boolean DeleteNetRequestsWhereRequestTypesIn(GenericList<String> iRequestTypes) {

        if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return false;
        }

        StringBuilder sql = new StringBuilder();
        // One placeholder is written per element, with a comma between each pair. Three types give
        // the clause "RequestType IN (?, ?, ?)".
        sql.append("RequestType IN (");
        for (int i = 0; i < iRequestTypes.size(); i++) {
            sql.append("?");
            if (i != iRequestTypes.size() - 1) {
                sql.append(", ");
            }
        }
        sql.append(")");

        // The argument array comes from the list's backing mCollection. Both its length and the
        // placeholder count come from size(), so they match one to one.
        String[] params = iRequestTypes.mCollection.toArray(new String[iRequestTypes.size()]);

        int numberOfRowsAffected = mDatabase.delete("NetRequest", sql.toString(), params);
        return numberOfRowsAffected > 0;
    }

    /**
     * Delete net requests by contained object unique id.
     * 
     * @param iObjectUniqueId
     *            the object unique id
     * @return true, if successful
     */
    public boolean DeleteNetRequestsByContainedObjectUniqueId(String iObjectUniqueId) {
        if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return false;
        }

        // As in the other deletes, a null id becomes the text "null" through String.valueOf.
        int numberOfRowsAffected = mDatabase.delete("NetRequest", "ContainedObjectUniqueId =?",
            new String[] { String.valueOf(iObjectUniqueId) });
        return numberOfRowsAffected > 0;
    }

    /**
     * Update record.
     * 
     * @param iNetRequestDTO
     *            the i net request dto
     * @return the int
     */
    public int UpdateRecord(NetRequestDTO iNetRequestDTO) {

        // This check also runs at the start of both calls below; doing it here lets a lost
        // database return -1 before anything is deleted.
        if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return -1;
        }

        // The delete result is ignored, so updating an id that is not stored acts as a plain
        // insert. The row gets a new row id. Steps are not wrapped in a transaction, so a failed
        // insert leaves the old row removed. If CRUDOperation is "D", the old row is deleted,
        // CreateRecord returns -1, and nothing is re-inserted.
        DeleteNetRequestByIdAndPublish(iNetRequestDTO.UniqueId, false);
        return CreateRecord(iNetRequestDTO);
    }

    /**
     * Gets the record size.
     * 
     * @return the record size
     */
    public int GetRecordSize() {

        if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return -1;
        }

        int recordSize = 0;
        // The count comes from materializing every row with SELECT *. An empty table gives 0, so 0
        // and the -1 returned for a lost database are distinct.
        Cursor i_Cursor = mDatabase.rawQuery("SELECT * FROM NetRequest", null);
        recordSize = i_Cursor.getCount();
        i_Cursor.close();
        return recordSize;
    }

    /**
     * Gets the all records.
     * 
     * @return the all records
     */
    public IGenericList<NetRequestDTO> GetAllRecords() {

        if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return null;
        }

        // The list is created only when the cursor has rows, so an empty table yields null rather
        // than an empty list, the same value returned for a lost database.
        IGenericList<NetRequestDTO> reqList = null;
        Cursor i_Cursor = mDatabase.rawQuery("SELECT * FROM NetRequest", null);

        if (i_Cursor.getCount() > 0) {
            reqList = new GenericList<NetRequestDTO>();
            while (i_Cursor.moveToNext()) {
                // Rows that fail to map come back as null and are skipped, so the list can be
                // shorter than the cursor's row count.
                NetRequestDTO i_DBNetReqDTO = this.GetRecord(i_Cursor);
                if (i_DBNetReqDTO != null) {
                    reqList.add(i_DBNetReqDTO);
                }
            }
        }
        i_Cursor.close();

        return reqList;
    }

    /**
     * Gets the record.
     * 
     * @param iCurrentRecord
     *            the i current record
     * @return the record
     */
    private NetRequestDTO GetRecord(Cursor iCurrentRecord) {

        // Each column is located by name with getColumnIndex, so column order in the table does
        // not matter here. Any exception while reading a field is caught, its trace printed, and
        // null returned for the whole row instead of a partly filled DTO.
        NetRequestDTO request = null;
        try {
            request = new NetRequestDTO();
            request.UniqueId = iCurrentRecord.getString(iCurrentRecord.getColumnIndex("UniqueId"));
            request.RequestType = iCurrentRecord.getString(iCurrentRecord.getColumnIndex("RequestType"));
            request.ResponseType = iCurrentRecord.getString(iCurrentRecord.getColumnIndex("ResponseType"));
            request.NetworkOperationType = iCurrentRecord.getInt(iCurrentRecord.getColumnIndex("NetworkOperationType"));
            request.ClearCacheFlag = iCurrentRecord.getInt(iCurrentRecord.getColumnIndex("ClearCacheFlag"));
            request.CurrentDataFormat = iCurrentRecord.getInt(iCurrentRecord.getColumnIndex("CurrentDataFormat"));
            request.Url = iCurrentRecord.getString(iCurrentRecord.getColumnIndex("Url"));
            request.IsSynchronousRequest = iCurrentRecord.getInt(iCurrentRecord.getColumnIndex("IsSynchronousRequest"));
            request.DelegateClassName = iCurrentRecord.getString(iCurrentRecord.getColumnIndex("DelegateClassName"));
            request.RequestString = iCurrentRecord.getString(iCurrentRecord.getColumnIndex("RequestString"));
            request.FailureCount = iCurrentRecord.getInt(iCurrentRecord.getColumnIndex("FailureCount"));
            request.CreatedDateTime = iCurrentRecord.getLong(iCurrentRecord.getColumnIndex("CreatedDateTime"));
            request.ProtocolVersion = iCurrentRecord.getString(iCurrentRecord.getColumnIndex("ProtocolVersion"));
            request.Priority = iCurrentRecord.getInt(iCurrentRecord.getColumnIndex("Priority"));
            // Narrows the stored integer back to a char, reversing the widening done when
            // CreateRecord binds CRUDType.
            request.CRUDType = (char)iCurrentRecord.getInt(iCurrentRecord.getColumnIndex("CRUDType"));
            request.PollingIntervalInMillis = iCurrentRecord.getLong(iCurrentRecord.getColumnIndex("PollingIntervalInMillis"));
            request.TreatAnyKindOfResponseAsSuccess = iCurrentRecord.getInt(iCurrentRecord
                    .getColumnIndex("TreatAnyKindOfResponseAsSuccess"));
            // Splits the stored string with the same "!~*~!" separator used when CreateRecord
            // flattens the list.
            request.setCSVRepresentationOfSubscribedFailureTypeNotifyingList(iCurrentRecord.getString(iCurrentRecord
                    .getColumnIndex("SubscribedFailureTypeNotifyingList")), "!~*~!");
            request.ContainedObjectUniqueId = iCurrentRecord.getString(iCurrentRecord.getColumnIndex("ContainedObjectUniqueId"));
            request.RetryLimitOnFailure = iCurrentRecord.getInt(iCurrentRecord.getColumnIndex("RetryLimitOnFailure"));
        }
        catch (Exception exception) {
            request = null;
            exception.printStackTrace();
        }

        return request;
    }

    /**
     * Gets the record.
     * 
     * @param iUID
     *            the i uid
     * @return the record
     */
    public NetRequestDTO GetRecord(String iUID) {

        if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return null;
        }

        NetRequestDTO dbNetReqDTO = null;
        // A null id is turned into the text "null" here as well. Only the first matching row is
        // mapped, so if UniqueId values repeat, later rows are ignored.
        Cursor i_Cursor = mDatabase
                .rawQuery("SELECT * FROM NetRequest WHERE UniqueId =?", new String[] { String.valueOf(iUID) });

        // moveToFirst is false when no row matches, leaving the result null, the same value
        // returned for a lost database or a row that failed to map.
        if (i_Cursor.moveToFirst()) {
            dbNetReqDTO = this.GetRecord(i_Cursor);
        }

        i_Cursor.close();
        return dbNetReqDTO;
    }

    /**
     * Gets the cUD net request dto list.
     * 
     * @return the cUD net request dto list
     */
    public IGenericList<NetRequestDTO> GetCUDNetRequestDTOList() {

        if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return null;
        }

        IGenericList<NetRequestDTO> i_NetReqList = null;
        NetRequestDTO i_DBNetReqDTO = null;
        // The three CRUD constants are cast to int so the arguments are their numeric codes,
        // matching how CreateRecord stores CRUDType through bindLong. Rows come oldest first by
        // CreatedDateTime.
        Cursor i_Cursor = mDatabase.rawQuery("SELECT * FROM NetRequest WHERE CRUDType IN (?, ?, ?) ORDER BY CreatedDateTime ASC", new String[] {
            String.valueOf((int)NetRequestDTO.CRUD_OPERATION_CREATE), String.valueOf((int)NetRequestDTO.CRUD_OPERATION_UPDATE), String.valueOf((int)NetRequestDTO.CRUD_OPERATION_DELETE) });

        if (i_Cursor.getCount() > 0) {
            i_NetReqList = new GenericList<NetRequestDTO>();

            while (i_Cursor.moveToNext()) {
                i_DBNetReqDTO = this.GetRecord(i_Cursor);

                if (i_DBNetReqDTO != null) {
                    i_NetReqList.add(i_DBNetReqDTO);
                }
            }
        }

        i_Cursor.close();
        return i_NetReqList;
    }

    /**
     * Gets the net request dto list.
     * 
     * @param iSyncRequest
     *            the sync request
     * @param iPriority
     *            the priority
     * @return the net request dto list
     */
    public IGenericList<NetRequestDTO> GetNetRequestDTOList(int iSyncRequest, int iPriority) {

        if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return null;
        }

        IGenericList<NetRequestDTO> i_NetReqList = null;

        NetRequestDTO i_DBNetReqDTO = null;
        // Both filters are exact matches on the stored integers, with results ordered oldest first
        // by CreatedDateTime. A priority with no rows yields null, not an empty list.
        Cursor i_Cursor = mDatabase.rawQuery(
            "SELECT * FROM NetRequest WHERE IsSynchronousRequest =? AND Priority =? ORDER BY CreatedDateTime ASC", new String[] {
                String.valueOf(iSyncRequest), String.valueOf(iPriority) });

        if (i_Cursor.getCount() > 0) {
            i_NetReqList = new GenericList<NetRequestDTO>();

            while (i_Cursor.moveToNext()) {
                i_DBNetReqDTO = this.GetRecord(i_Cursor);

                if (i_DBNetReqDTO != null) {
                    i_NetReqList.add(i_DBNetReqDTO);
                }
            }
        }

        i_Cursor.close();
        return i_NetReqList;
    }

    /**
     * Gets the sync request priority list.
     * 
     * @return the sync request priority list
     */
    public IGenericList<Integer> GetSyncRequestPriorityList() {

        if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return null;
        }

        IGenericList<Integer> i_PriorityList = null;
        // Collects each priority once, in ascending order, among rows whose IsSynchronousRequest
        // is 1. Rows with priorities 3, 1 and 3 give the list 1, 3.
        Cursor i_Cursor = mDatabase.rawQuery("SELECT DISTINCT(Priority) FROM NetRequest WHERE IsSynchronousRequest == 1 ORDER BY Priority", null);

        if (i_Cursor.getCount() > 0) {
            i_PriorityList = new GenericList<Integer>();
            while (i_Cursor.moveToNext()) {
                i_PriorityList.add(i_Cursor.getInt(i_Cursor.getColumnIndex("Priority")));
            }
        }

        i_Cursor.close();
        return i_PriorityList;
    }

    /**
     * Delete async net request DTOs.
     * 
     * @return true, if successful
     */
    public boolean DeleteAsyncNetRequestDTOs() {
        if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return false;
        }

        // The condition is a literal with no bound arguments, so the null argument array is
        // correct here. The result is false when no row had IsSynchronousRequest equal to 0.
        int numberOfRowsAffected = mDatabase.delete("NetRequest", "IsSynchronousRequest == 0", null);
        return numberOfRowsAffected > 0;
    }

    /**
     * Gets the column list.
     * 
     * @return the column list
     */
    public IGenericList<String> GetColumnList() {
        if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return null;
        }

        IGenericList<String> i_ColumnList = null;

        Cursor i_Cursor = mDatabase.rawQuery("PRAGMA table_info(NetRequest)", null);
        if (i_Cursor.getCount() > 0) {
            i_ColumnList = new GenericList<String>();

            while (i_Cursor.moveToNext()) {
                i_ColumnList.add(i_Cursor.getString(i_Cursor.getColumnIndex("name")));
            }

        }
        i_Cursor.close();

        return i_ColumnList;
    }

    /**
     * Checks if is exists.
     * 
     * @return true, if is exists
     */
    public boolean isExists() {

        if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return false;
        }

        // The table name and the object type are bound as arguments against the sqlite_master
        // catalog. The result is true as soon as one matching row exists.
        String[] selectionArgs = new String[] { "table", "NetRequest" };

        Cursor cursor = mDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type=? AND name=?", selectionArgs);
        boolean isExists = cursor.moveToFirst();
        cursor.close();
        return isExists;
    }

    @Override
    protected boolean fixSQLiteDatabaseLoss() {
        // The sync adapter and its queue are fetched fresh on every call, so the accessor follows
        // whichever queue is current. The queue is cast to NetRequestQueue to reach its accessor,
        // so a queue of another class would throw ClassCastException.
        ISyncAdapter i_SyncAdapter = MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter();
        if (i_SyncAdapter != null && i_SyncAdapter.getNetRequestQueue() != null) {
            this.setSQLiteAccessor(((NetRequestQueue)i_SyncAdapter.getNetRequestQueue()).getNetRequestDatabaseAccessor());
        }
        // When the adapter or its queue is null, no re-binding happens and the answer depends on
        // the database already held.
        return mDatabase != null;
    }
}
