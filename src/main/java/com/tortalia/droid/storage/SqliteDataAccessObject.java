/*
 * Serves as the base for data access objects that work on one SQLiteDatabase, given directly or
 * copied from a SqliteConnector when the accessor is set. Transactions map to begin, then
 * mark-successful and end on that handle. isSQLiteDatabaseOpen and fixSQLiteDatabaseLoss let
 * subclasses spot a closed or replaced handle and reattach to the platform's current accessor.
 */
package com.tortalia.droid.storage;

import android.database.sqlite.SQLiteDatabase;

import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.ITransactionHandler;

public abstract class SqliteDataAccessObject extends VanilaObject implements ITransactionHandler {

    protected SqliteConnector mAccessor;
    protected SQLiteDatabase mDatabase;

    public SqliteDataAccessObject (SQLiteDatabase database) {
        mDatabase = database;
    }

    public SqliteDataAccessObject(ISqliteAccessor sqliteAccessor) {
        setSQLiteAccessor(sqliteAccessor);
    }

    public void setSQLiteAccessor(ISqliteAccessor sqliteAccessor) {
        // The cast means the accessor must be a SqliteConnector. The handle is copied now, so a
        // later reopen is not seen until this runs again.
        mAccessor = (SqliteConnector) sqliteAccessor;
        setSQLiteDatabase(mAccessor != null ? mAccessor.getSQLiteDatabase():null);
    }


    public void setSQLiteDatabase(SQLiteDatabase database) {
        mDatabase = database;
    }

    @Override
    public void startTransaction() {
        mDatabase.beginTransaction();
    }

    @Override
    public void commitTransaction() {
        mDatabase.setTransactionSuccessful();
        // Commit always marks success before ending; this class offers no rollback path.
        mDatabase.endTransaction();
    }

    public SQLiteDatabase getSQLiteDatabase() {
        return mDatabase;
    }

    public boolean isSQLiteDatabaseOpen() {
        // True only if the held handle is open and is the same one the connector holds now; an
        // object built from a bare database has no accessor, so it reads false.
        return mDatabase!=null && mDatabase.isOpen() && mAccessor!=null && mDatabase.equals(mAccessor.getSQLiteDatabase());
    }

    /**
     * Reattaches to the platform accessor and reports whether it currently supplies a database; an
     * accessor that is not yet open yields false.
     */
    protected boolean fixSQLiteDatabaseLoss() {
        setSQLiteAccessor(MobilePlatformFactoryLocator.getMobilePlatformFactory().getSqliteAccessor());
        if(mDatabase == null) {
            return false;
        }
        return true;
    }
}
