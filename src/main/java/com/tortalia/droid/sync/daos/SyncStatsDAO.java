package com.tortalia.droid.sync.daos;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.droid.storage.SqliteDataAccessObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.DAOFactory;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.ISyncStatsDAO;
import com.tortalia.mobile.storage.SqliteObjectLostEvent;
import com.tortalia.mobile.sync.dtos.SyncStatsDTO;

/**
 * DAO for the SyncStats table. Rows are keyed by statUuid and are also looked up by endPoint and
 * by the entityUuid/endPoint pair. Most public operations first check for database loss and
 * publish SqliteObjectLostEvent when it fails.
 */
public class SyncStatsDAO extends SqliteDataAccessObject implements ISyncStatsDAO {

    public static final String TAG = "SyncStatsDAO";

    private DAOFactory mDAOFactory;

    /**
     * Constructor.
     *
     * @param sqliteAccessor sqliteAccessor
     */
    public SyncStatsDAO(ISqliteAccessor sqliteAccessor) {
        super(sqliteAccessor);
        // Resolved once here, so the mobile platform factory must be registered before this DAO is
        // constructed. The cast fails if the factory returns a different DAOFactory type.
        mDAOFactory = (DAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();

    }

    /**
     * This method will create a SyncStats record in the local sqlite storage.
     *
     * @param syncStatsDTO syncStatsDTO
     * @return the row ID of the inserted row, or -1 if the DTO is marked for
     * delete or the insert failed.
     */
    @Override
    public int createRecord(SyncStatsDTO syncStatsDTO) {
        if (isDebugBuild()) {
            System.out.println("DAOThreadDebug : " + TAG + " -> createRecord " + Thread
                    .currentThread()
                    .getName());
        }
        // CRUDOperation must be non-null, or this throws a NullPointerException. A record marked
        // "D" is never written.
        if (syncStatsDTO.CRUDOperation.equals("D")) {
            return -1;
        }
        int syncStatsRowId = -1;
        // No database-loss check runs in this method; updateRecord performs it before calling in.
        // If compileStatement throws, the exception reaches the caller, since the try block covers
        // only the insert.
        SQLiteStatement statement = mDatabase
                .compileStatement(
                        "INSERT INTO SyncStats (statUuid, endPoint, entityUuid, syncFromDateTime, syncToDateTime, lastSyncDateTime, lastSyncedItemUuid) " + "VALUES (?, ?, ?, ?, ?, ?, ?);");
        // Android's bindString rejects null, so each nullable text column is bound as SQL NULL
        // explicitly.
        if (syncStatsDTO.statUuid != null) {
            statement.bindString(1, syncStatsDTO.statUuid);
        } else {
            statement.bindNull(1);
        }

        if (syncStatsDTO.endPoint != null) {
            statement.bindString(2, syncStatsDTO.endPoint);
        } else {
            statement.bindNull(2);
        }

        if (syncStatsDTO.entityUuid != null) {
            statement.bindString(3, syncStatsDTO.entityUuid);
        } else {
            statement.bindNull(3);
        }

        statement.bindLong(4, syncStatsDTO.syncFromDateTime);
        statement.bindLong(5, syncStatsDTO.syncToDateTime);
        statement.bindLong(6, syncStatsDTO.lastSyncDateTime);
        if (syncStatsDTO.lastSyncedItemUuid != null) {
            statement.bindString(7, syncStatsDTO.lastSyncedItemUuid);
        } else {
            statement.bindNull(7);
        }

        try {
            // executeInsert gives a long row ID, or -1 on failure. The cast keeps only the low 32
            // bits, so IDs above Integer.MAX_VALUE come back wrapped. Exceptions are printed and
            // swallowed, leaving the -1 set above.
            syncStatsRowId = (int) statement.executeInsert();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            statement.clearBindings();
            statement.close();
        }

        return syncStatsRowId;

    }

    /**
     * This method will delete a sync stats in local sqlite storage.
     *
     * @param endPoint endPoint
     * @return is delete successful
     */
    @Override
    public boolean deleteSyncStatsByEndPoint(String endPoint) {
        if (isDebugBuild()) {
            System.out.println("DAOThreadDebug : " + TAG + " -> deleteSyncStatsByEndPoint " + Thread
                    .currentThread()
                    .getName());
        }
        if (!fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return false;
        }
        String whereClause = "endPoint =?";
        // String.valueOf turns a null endPoint into the text "null", which matches only rows
        // holding that literal text and never SQL NULL columns. Returns true only when at least
        // one row was removed.
        return mDatabase
                .delete("SyncStats", whereClause, new String[]{String.valueOf(endPoint)}) > 0;
    }

    /**
     * This method will delete a sync stats in local sqlite storage.
     *
     * @param statUuid SyncStats identifier
     * @return is delete successful
     */
    @Override
    public boolean deleteSyncStatsById(String statUuid) {
        if (isDebugBuild()) {
            System.out.println("DAOThreadDebug : " + TAG + " -> deleteSyncStatsById " + Thread
                    .currentThread()
                    .getName());
        }
        if (!fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return false;
        }
        return deleteSyncStatsByIdAndPublish(statUuid, true);
    }

    /**
     * @param statUuid         SyncStats identifier
     * @param publish          publish flag; not used by this implementation
     * @return is delete successful
     */
    @Override
    public boolean deleteSyncStatsByIdAndPublish(String statUuid, boolean publish) {
        if (isDebugBuild()) {
            System.out.println("DAOThreadDebug : " + TAG + " -> deleteSyncStatsByIdAndPublish " + Thread
                    .currentThread()
                    .getName());
        }

        // No database-loss check here; deleteSyncStatsById and updateRecord run it before calling.
        // The publish flag does not change the statement.
        String whereClause = "statUuid =?";
        return mDatabase.delete("SyncStats", whereClause,
                new String[]{String.valueOf(statUuid)}) > 0;
    }

    /**
     * This method will delete all SyncStats in local sqlite storage.
     *
     * @return is delete all successful
     */
    @Override
    public boolean deleteAll() {
        if (isDebugBuild()) {
            System.out.println("DAOThreadDebug : " + TAG + " -> deleteAll " + Thread
                    .currentThread()
                    .getName());
        }
        if (!fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return false;
        }
        // A null where clause removes every row. An already empty table returns false even though
        // nothing failed.
        return mDatabase.delete("SyncStats", null, null) > 0;
    }

    /**
     * This method will update a SyncStats in local sqlite storage by deleting
     * the existing row and inserting it again.
     *
     * @param syncStatsDTO syncStatsDTO
     * @return the row ID of the inserted row, or -1 if the database is
     * unavailable or the insert failed.
     */
    @Override
    public int updateRecord(SyncStatsDTO syncStatsDTO) {
        if (isDebugBuild()) {
            System.out.println("DAOThreadDebug : " + TAG + " -> updateRecord " + Thread
                    .currentThread()
                    .getName());
        }
        if (!fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return -1;
        }
        // The delete result is ignored, so a missing row turns this into a plain insert. The two
        // steps share no transaction here: if the insert fails, or the DTO is marked "D", the old
        // row stays deleted and -1 is returned.
        deleteSyncStatsByIdAndPublish(syncStatsDTO.statUuid, false);
        return createRecord(syncStatsDTO);
    }

    /**
     * This method will fetch the total number of SyncStats from the local sqlite
     * storage.
     *
     * @return the total number of SyncStats in the storage. returns -1 when
     * database is unavailable.
     */
    @Override
    public int getRecordSize() {
        if (!fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return -1;
        }
        Cursor cursor = mDatabase.rawQuery("SELECT * FROM SyncStats", null);
        int count = cursor.getCount();
        cursor.close();
        return count;

    }

    /**
     * This method will fetch all SyncStats from the local sqlite storage.
     *
     * @return IGenericList<SyncStatsDTO>
     */
    @Override
    public IGenericList<SyncStatsDTO> getAllRecords() {

        if (!fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return null;
        }
        Cursor cursor = mDatabase.rawQuery("SELECT * FROM SyncStats", null);
        IGenericList<SyncStatsDTO> syncStatsDTOs = null;
        // An empty table yields null rather than an empty list. That is the same value returned
        // when the database is lost, so callers cannot tell the two cases apart by the result.
        if (cursor.getCount() > 0) {
            syncStatsDTOs = new GenericList<SyncStatsDTO>();
            while (cursor.moveToNext()) {
                syncStatsDTOs.add(getRecord(cursor));
            }
        }

        cursor.close();
        return syncStatsDTOs;

    }

    /**
     * Helper method to fetch a SyncStats record from the Cursor
     *
     * @param cursor cursor
     * @return SyncStatsDTO
     */
    private SyncStatsDTO getRecord(Cursor cursor) {
        SyncStatsDTO syncStatsDTO = new SyncStatsDTO();
        // Columns are looked up by name, so the mapping does not depend on the column order of
        // SELECT *.
        syncStatsDTO.statUuid = cursor.getString(cursor.getColumnIndex("statUuid"));
        syncStatsDTO.entityUuid = cursor.getString(cursor.getColumnIndex("entityUuid"));
        syncStatsDTO.endPoint = cursor.getString(cursor.getColumnIndex("endPoint"));
        syncStatsDTO.syncFromDateTime = cursor.getLong(cursor.getColumnIndex("syncFromDateTime"));
        syncStatsDTO.syncToDateTime = cursor.getLong(cursor.getColumnIndex("syncToDateTime"));
        syncStatsDTO.lastSyncDateTime = cursor.getLong(cursor.getColumnIndex("lastSyncDateTime"));
        syncStatsDTO.lastSyncedItemUuid = cursor.getString(cursor.getColumnIndex("lastSyncedItemUuid"));
        return syncStatsDTO;
    }


    /**
     * This method will fetch a SyncStats from the local sqlite storage.
     *
     * @param statUuid statUuid
     * @return SyncStatsDTO
     */
    @Override
    public SyncStatsDTO getRecord(String statUuid) {

        if (!fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return null;
        }
        Cursor cursor = mDatabase
                .rawQuery("SELECT * FROM SyncStats WHERE statUuid =?", new String[]{String.valueOf(statUuid)});
        SyncStatsDTO syncStatsDTO = null;
        // If several rows share the statUuid, only the first one SQLite returns is mapped.
        if (cursor.moveToFirst()) {
            syncStatsDTO = getRecord(cursor);
        }
        cursor.close();
        return syncStatsDTO;

    }

    /**
     * This method will fetch a SyncStats from the local sqlite storage which
     * matches the given entityUuid as well as endPoint.
     *
     * @param entityUuid entityUuid
     * @param endPoint   endPoint
     * @return SyncStatsDTO
     */
    @Override
    public SyncStatsDTO getRecordByEntityUuid(String entityUuid, String endPoint) {

        if (!fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return null;
        }
        Cursor cursor = mDatabase
                .rawQuery("SELECT * FROM SyncStats WHERE entityUuid =? AND endPoint =?",
                        new String[]{String.valueOf(entityUuid), String.valueOf(endPoint)});
        SyncStatsDTO syncStatsDTO = null;
        // Only the first match is mapped. Without ORDER BY, which row that is remains unspecified
        // when several rows share the pair.
        if (cursor.moveToFirst()) {
            syncStatsDTO = getRecord(cursor);
        }
        cursor.close();
        return syncStatsDTO;

    }

    /**
     * This method will start the transaction in the local sqlite storage.
     */
    @Override
    public void startTransaction() {
        super.startTransaction();
    }

    /**
     * This method will commit the transaction in the local sqlite storage.
     */
    @Override
    public void commitTransaction() {
        super.commitTransaction();
    }

    public boolean isDebugBuild() {
        return PlatformFactoryLocator.getPlatformFactory().getBuildInfo().isDebugBuild();
    }

}
