/*
 * Provides a generic base for table-specific SQLite data access objects, where each subclass turns
 * cursor rows into its DataObject type and implements record creation. The table metadata in
 * mTableInfo (name, primaryKey, foreignKey) goes into the SQL text, while values are bound as "?"
 * arguments, and SQLiteQuery runs each statement with this DAO as its record converter. Most
 * operations come in pairs: the synchronous one returns the result directly, and the Async one
 * returns an AsyncToken, either by posting a SQLiteQuery job or by calling the query's async
 * method. Deletes can cascade: loadDependableDaoList names child DAOs whose rows are removed by
 * their foreignKey column before this table's own rows. Updates are done as a delete followed by a
 * fresh create.
 */
package com.tortalia.droid.sync.daos;

import android.database.Cursor;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.droid.storage.SqliteDataAccessObject;
import com.tortalia.mobile.job.AsyncToken;
import com.tortalia.mobile.storage.ISqliteAccessor;
import com.tortalia.mobile.storage.SqliteObjectLostEvent;

import java.util.ArrayList;

/**
 * Implements RecordConverter itself, so every SQLiteQuery built here gets "this" and calls back
 * into toDataObject for each row it reads.
 */
public abstract class TypedDAO<T extends DataObject> extends SqliteDataAccessObject
        implements SQLiteQuery.RecordConverter<T> {
    /**
     * Supplies the table name and primaryKey for this DAO's own SQL, and the foreignKey that a
     * parent DAO reads through getTableInfo when it cascades deletes into this table.
     */
    protected SQLiteTableInfo<T> mTableInfo;

    public TypedDAO(SQLiteTableInfo<T> tableMetaInfo,
                    ISqliteAccessor dbAccessor) {
        super(dbAccessor);
        this.mTableInfo = tableMetaInfo;
    }

    /**
     * Returns the raw type, so cascading parents can read foreignKey from a dependent DAO of any
     * element type.
     */
    public SQLiteTableInfo getTableInfo() {return mTableInfo;}

    /**
     * The row position is ignored, and each row is converted by the one-argument overload that
     * subclasses implement.
     */
    @Override
    public T toDataObject(Cursor cursor, int position) {
        return toDataObject(cursor);
    }

    public abstract T toDataObject(Cursor cursor);

    public abstract int createRecord(T p_DataObject);

    /**
     * updateRecordShallow calls this right after deleting the row, so any subclass that uses the
     * shallow update path must override it.
     */
    protected int createRecordShallow(T p_DataObject) {
        throw new UnsupportedOperationException("Override before calling");
    }

    public AsyncToken<Integer> createRecordAsync(T p_DataObject) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> createRecordAsync from " + Thread.currentThread().getName());
        }
        // The job gets this DAO and the object, and post() hands back the token that later carries
        // createRecord's integer result.
        return new SQLiteQuery.CreateAsyncJob<>(this, p_DataObject).post();
    }

    /**
     * An update is a delete followed by an insert: the primary key value is read out of the
     * object, that row is deleted with cascade enabled (the two-argument overload passes true),
     * and then createRecord re-inserts the object. The method returns createRecord's value.
     */
    public int updateRecord(T p_dataObject) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> updateRecord from " + Thread.currentThread().getName());
        }
        // The delete result is discarded, so createRecord runs even when the delete returned
        // false, including when the database-loss check fails.
        this.deleteRecordByIdAndPublish(this.mTableInfo.getValueOf(p_dataObject, this.mTableInfo.primaryKey), false);
        return this.createRecord(p_dataObject);
    }

    public AsyncToken<Integer> updateRecordAsync(T p_dataObject) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> updateRecordAsync from " + Thread.currentThread().getName());
        }
        return new SQLiteQuery.UpdateAsyncJob<>(this, p_dataObject).post();
    }

    /**
     * Unlike updateRecord, this deletes only this table's row by primary key: there are no
     * dependent-DAO deletes and no database-loss check before calling createRecordShallow.
     */
    public int updateRecordShallow(T p_dataObject) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> updateRecordShallow from " + Thread.currentThread().getName());
        }
        this.deleteRecordByColumn(this.mTableInfo.primaryKey, this.mTableInfo.getValueOf(p_dataObject, this.mTableInfo.primaryKey));
        return this.createRecordShallow(p_dataObject);
    }

    public AsyncToken<Integer> updateRecordShallowAsync(T p_dataObject) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> updateRecordShallowAsync from " + Thread.currentThread().getName());
        }
        // Differs from updateRecordAsync only in the extra true argument passed to UpdateAsyncJob.
        return new SQLiteQuery.UpdateAsyncJob<>(this, p_dataObject, true).post();
    }

    /**
     * Hook for cascading deletes: returning null or an empty list means deletes stay in this
     * table. The returned DAOs must have a foreignKey in their table info that holds this table's
     * primary key values.
     */
    protected IGenericList<TypedDAO<?>> loadDependableDaoList() {
        return null;
    }

    /**
     * Deletes bottom-up: each dependent DAO's deleteAll runs first, and those in turn recurse into
     * their own dependents, before this table is emptied. Only this table's execute result is
     * returned.
     */
    public boolean deleteAll() {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> deleteAll from " + Thread.currentThread().getName());
        }
        IGenericList<TypedDAO<?>> dependableDaoList = this.loadDependableDaoList();
        if (dependableDaoList != null && dependableDaoList.size() > 0) {
            for (TypedDAO dependentDao : dependableDaoList) {
                dependentDao.deleteAll();
            }
        }
        String query = "DELETE FROM " + this.mTableInfo.name;
        // No WHERE clause and no arguments, so every row of the table is removed.
        return new SQLiteQuery<>(this.mDatabase, query, null, this).execute();
    }

    public AsyncToken<Boolean> deleteAllAsync() {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> deleteAllAsync from " + Thread.currentThread().getName());
        }
        return new SQLiteQuery.DeleteAsyncJob<>(this).post();
    }

    /**
     * Reads the primary key from the object and deletes by it, letting needDependableDAODeleteCall
     * decide per object whether child rows are removed as well.
     */
    public boolean deleteRecord(T p_dataObject) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> deleteRecordById from " + Thread.currentThread().getName());
        }
        boolean _needDependableDAODeleteCall = this.needDependableDAODeleteCall(p_dataObject);
        return this.deleteRecordByIdAndPublish(this.mTableInfo.getValueOf(p_dataObject, this.mTableInfo.primaryKey), true, _needDependableDAODeleteCall);
    }

    /**
     * Default keeps cascading on for every object; subclasses can return false to delete only this
     * table's row.
     */
    protected boolean needDependableDAODeleteCall(T p_dataObject) {
        return true;
    }

    public boolean deleteRecordById(String uuid) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> deleteRecordById from " + Thread.currentThread().getName());
        }
        // Same path as deleteRecord with cascading forced on, but it starts from an id instead of
        // an object.
        return this.deleteRecordByIdAndPublish(uuid, true);
    }

    public AsyncToken<Boolean> deleteRecordByIdAsync(String uuid) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> deleteRecordByIdAsync from " + Thread.currentThread().getName());
        }
        return new SQLiteQuery.DeleteAsyncJob<>(this, uuid, true).post();
    }

    public boolean deleteRecordByIdAndPublish(String uuid, boolean isPublish) {
        return this.deleteRecordByIdAndPublish(uuid, isPublish, true);
    }

    /**
     * Order matters here. First the database is checked with fixSQLiteDatabaseLoss; if that fails,
     * a SqliteObjectLostEvent is published and false is returned with nothing deleted. Next, when
     * cascading, dependent rows are removed by foreign key. Last, this table's row is removed by
     * primary key, and only that final delete decides the return value.
     */
    public boolean deleteRecordByIdAndPublish(String uuid, boolean isPublish, boolean deleteDependable) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> deleteRecordByIdAndPublish from " + Thread.currentThread().getName());
        }

        if (!this.fixSQLiteDatabaseLoss()) {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return false;
        }

        if (deleteDependable) {
            IGenericList<TypedDAO<?>> dependableDaoList = this.loadDependableDaoList();
            if ((dependableDaoList != null) && (dependableDaoList.size() > 0)) {
                // Dependent rows are deleted only when getRecord returns a non-null record for
                // this id; otherwise rows in dependent tables whose foreignKey equals the id are
                // left in place.
                DataObject objectWithId = getRecord(uuid);
                if (objectWithId != null) {
                    for (TypedDAO dependentAccessObject : dependableDaoList) {
                        dependentAccessObject.deleteRecordByColumn(dependentAccessObject.getTableInfo().foreignKey, uuid);
                    }

                }
            }
        }
        return this.deleteRecordByColumn(this.mTableInfo.primaryKey, uuid);
    }

    /**
     * columnName is concatenated into the SQL unbound, so it must be a real column name, while the
     * value is bound. For a null columnValue, String.valueOf yields the four-character text
     * "null", and that text is what gets bound and matched.
     */
    public boolean deleteRecordByColumn(String columnName, String columnValue) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> deleteRecordByColumn from " + Thread.currentThread().getName());
        }
        String query = "DELETE FROM " + this.mTableInfo.name + " WHERE " + columnName + " = ?";
        String[] args = new String[]{String.valueOf(columnValue)};
        return new SQLiteQuery<>(this.mDatabase, query, args, this).execute();
    }

    public AsyncToken<Boolean> deleteRecordByColumnAsync(String columnName, String columnValue) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> deleteRecordByColumnAsync from " + Thread.currentThread().getName());
        }
        String query = "DELETE FROM " + this.mTableInfo.name + " WHERE " + columnName + " = ?";
        String[] args = new String[]{String.valueOf(columnValue)};
        // Same statement as deleteRecordByColumn, but the token returned by executeAsync carries
        // the result instead of the method blocking.
        return new SQLiteQuery<>(this.mDatabase, query, args, this).executeAsync();
    }

    /**
     * Cascades like the single-id delete, except that there is no check for whether the parent row
     * exists and no database-loss check. Each dependent DAO deletes where its foreignKey is IN the
     * ids, then this table deletes where primaryKey is IN them. The return value comes only from
     * this table's delete.
     */
    public boolean deleteRecordByIdList(IGenericList<String> idList) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> deleteRecordByIdList from " + Thread.currentThread().getName());
        }
        IGenericList<TypedDAO<?>> dependableDaoList =  loadDependableDaoList();
        if(dependableDaoList != null && dependableDaoList.size() > 0) {
            for (TypedDAO dependentDAO : dependableDaoList) {
                dependentDAO.deleteRecordByColumnInList(dependentDAO.getTableInfo().foreignKey, idList);
            }
        }
        return this.deleteRecordByColumnInList(this.mTableInfo.primaryKey, idList);
    }

    public AsyncToken<Boolean> deleteRecordByIdListAsync(IGenericList<String> idList) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> deleteRecordByIdListAsync from " + Thread.currentThread().getName());
        }
        return new SQLiteQuery.DeleteInAsyncJob<>(this, idList).post();
    }

    /**
     * ORs the per-chunk results, so the method returns true if any chunk's delete returned true. A
     * null or empty list returns false without running any SQL.
     */
    protected boolean deleteRecordByIdListChunkByChunk(IGenericList<String> idList) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> deleteRecordByIdListChunkByChunk from " + Thread.currentThread().getName());
        }
        boolean _isDeleted = false;
        if (idList != null && idList.size() > 0) {
            IGenericList<IGenericList<String>> _uuidList_chunks = this.getUuidListChunks(idList);

            for (IGenericList<String> _uuidList : _uuidList_chunks) {
                _isDeleted |= this.deleteRecordByIdList(_uuidList);
            }
        }
        return _isDeleted;
    }

    /**
     * values must be a GenericList whose mCollection is an ArrayList, or the casts throw
     * ClassCastException. The placeholder count equals values.size(), so each element binds to one
     * "?". For example, three values give "DELETE FROM <table> WHERE <col> IN (?, ?, ?)".
     */
    public boolean deleteRecordByColumnInList(String colName, IGenericList<String> values) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> deleteRecordByColumnInList from " + Thread.currentThread().getName());
        }
        String sql = "DELETE FROM " + this.mTableInfo.name + " WHERE " + colName + " IN " + this.getInClausePlaceHolders(values.size());
        ArrayList collection = (ArrayList) ((GenericList) values).mCollection;
        // toArray with a String[] argument yields a String[], so the cast holds only while every
        // element is a String.
        String[] args = (String[]) collection.toArray(new String[collection.size()]);
        return new SQLiteQuery<>(this.mDatabase, sql, args, this).execute();
    }

    public AsyncToken<Boolean> deleteRecordByColumnInListAsync(String colName, IGenericList<String> values) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> deleteRecordByColumnInListAsync from " + Thread.currentThread().getName());
        }
        // Builds the same IN statement and arguments as deleteRecordByColumnInList, but runs it
        // through executeAsync.
        String query = "DELETE FROM " + this.mTableInfo.name + " WHERE " + colName + " IN " + this.getInClausePlaceHolders(values.size());
        ArrayList collection = (ArrayList) ((GenericList) values).mCollection;
        String[] args = (String[]) collection.toArray(new String[collection.size()]);
        return new SQLiteQuery<>(this.mDatabase, query, args, this).executeAsync();
    }

    /**
     * Counts rows by running SELECT * and asking the query for its count, not by using COUNT(*) in
     * SQL.
     */
    public int getRecordCount() {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> getRecordCount from " + Thread.currentThread().getName());
        }
        String query = "SELECT * FROM " + this.mTableInfo.name;
        return new SQLiteQuery<>(this.mDatabase, query, null, this).getCount();
    }

    public AsyncToken<Integer> getRecordCountAsync() {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> getRecordCountAsync from " + Thread.currentThread().getName());
        }
        String query = "SELECT * FROM " + this.mTableInfo.name;
        return new SQLiteQuery<>(this.mDatabase, query, null, this).getCountAsync();
    }

    public IGenericList<T> getAllRecords() {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> getAllRecords from " + Thread.currentThread().getName());
        }
        String query = "SELECT * FROM " + this.mTableInfo.name;
        return new SQLiteQuery<>(this.mDatabase, query, null, this).getRecordList();
    }

    public AsyncToken<IGenericList<T>> getAllRecordsAsync() {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> getAllRecordsAsync from " + Thread.currentThread().getName());
        }
        String query = "SELECT * FROM " + this.mTableInfo.name;
        return new SQLiteQuery<>(this.mDatabase, query, null, this).getRecordListAsync();
    }

    /**
     * Looks up by the table's primaryKey column, with the id bound as the single argument.
     */
    public T getRecord(String uuid) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> getRecord from " + Thread.currentThread().getName());
        }
        String query = "SELECT * FROM " + this.mTableInfo.name + " WHERE " + this.mTableInfo.primaryKey + " =?";
        String[] args = new String[]{String.valueOf(uuid)};
        return new SQLiteQuery<>(this.mDatabase, query, args, this).getRecord();
    }

    public AsyncToken<T> getRecordAsync(String uuid) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> getRecordAsync from " + Thread.currentThread().getName());
        }
        String query = "SELECT * FROM " + this.mTableInfo.name + " WHERE " + this.mTableInfo.primaryKey + " =?";
        String[] args = new String[]{String.valueOf(uuid)};
        return new SQLiteQuery<>(this.mDatabase, query, args, this).getRecordAsync();
    }

    /**
     * Reports true when the primary-key query's row count is above zero; the debug line labels it
     * getRecordCount.
     */
    public boolean isRecordExits(String uuid) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> getRecordCount from " + Thread.currentThread().getName());
        }
        String query = "SELECT * FROM " + this.mTableInfo.name + " WHERE " + this.mTableInfo.primaryKey + " = ?";
        String[] args = new String[]{String.valueOf(uuid)};
        return new SQLiteQuery<>(this.mDatabase, query, args, this).getCount() > 0;
    }

    /**
     * Matches on any column; as with deletes, the column name goes into the SQL text and only the
     * value is bound.
     */
    public T getRecordByColumn(String columnName, String columnValue) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> getRecordByColumn from " + Thread.currentThread().getName());
        }
        String query = "SELECT * FROM " + this.mTableInfo.name + " WHERE " + columnName + " = ?";
        String[] args = new String[]{String.valueOf(columnValue)};
        return new SQLiteQuery<>(this.mDatabase, query, args, this).getRecord();
    }

    public AsyncToken<T> getRecordByColumnAsync(String columnName, String columnValue) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> getRecordByColumnAsync from " + Thread.currentThread().getName());
        }
        String query = "SELECT * FROM " + this.mTableInfo.name + " WHERE " + columnName + " = ?";
        String[] args = new String[]{String.valueOf(columnValue)};
        return new SQLiteQuery<>(this.mDatabase, query, args, this).getRecordAsync();
    }

    /**
     * Same WHERE clause as getRecordByColumn, but every matching row is converted and returned
     * instead of a single record.
     */
    public IGenericList<T> getRecordListByColumn(String columnName, String columnValue) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> getRecordListByColumn from " + Thread.currentThread().getName());
        }
        String query = "SELECT * FROM " + this.mTableInfo.name + " WHERE " + columnName + " = ?";
        String[] args = new String[]{String.valueOf(columnValue)};
        return new SQLiteQuery<>(this.mDatabase, query, args, this).getRecordList();
    }

    public AsyncToken<IGenericList<T>> getRecordListByColumnAsync(String columnName, String columnValue) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> getRecordListByColumnAsync from " + Thread.currentThread().getName());
        }
        String query = "SELECT * FROM " + this.mTableInfo.name + " WHERE " + columnName + " = ?";
        String[] args = new String[]{String.valueOf(columnValue)};
        return new SQLiteQuery<>(this.mDatabase, query, args, this).getRecordListAsync();
    }

    /**
     * Has the same precondition as deleteRecordByColumnInList: columnValueList must be a
     * GenericList backed by an ArrayList of Strings, and there is one placeholder per element.
     */
    public IGenericList<T> getRecordListByColumnIn(String columnName, IGenericList<String> columnValueList) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> getRecordListByColumnIn from " + Thread.currentThread().getName());
        }
        String query = "SELECT * FROM " + this.mTableInfo.name + " WHERE " + columnName + " IN " + this.getInClausePlaceHolders(columnValueList.size());
        ArrayList collection = (ArrayList) ((GenericList) columnValueList).mCollection;
        String[] args = (String[]) collection.toArray(new String[collection.size()]);
        return new SQLiteQuery<>(this.mDatabase, query, args, this).getRecordList();
    }

    public AsyncToken<IGenericList<T>> getRecordListByColumnInAsync(String columnName, IGenericList<String> columnValueList) {
        if (this.isDebug()) {
            System.out.println("DAOThreadDebug : " + this.mTableInfo.name + "DAO -> getRecordListByColumnInAsync from " + Thread.currentThread().getName());
        }
        String query = "SELECT * FROM " + this.mTableInfo.name + " WHERE " + columnName + " IN " + this.getInClausePlaceHolders(columnValueList.size());
        ArrayList collection = (ArrayList) ((GenericList) columnValueList).mCollection;
        String[] args = (String[]) collection.toArray(new String[collection.size()]);
        return new SQLiteQuery<>(this.mDatabase, query, args, this).getRecordListAsync();
    }

    /**
     * Builds a parenthesised list of "?" joined by ", ". Lengths 3, 1 and 0 give "(?, ?, ?)",
     * "(?)" and "()".
     */
    protected String getInClausePlaceHolders(int length) {
        StringBuilder builder = new StringBuilder("(");
        for(int index = 0; index < length; index ++) {
            builder.append("?");
            if(index != (length - 1)) {
                builder.append(", ");
            }
        }
        builder.append(")");
        return builder.toString();
    }

    // Flattens the values into strings, expanding any IGenericList into its elements.
    protected String[] toStringArray(Object... values) {

        // The first pass sizes the array, with each list swapping its own slot for its element
        // count. For ("a", [x, y], 5), that gives 3 - 1 + 2 = 4. The second pass fills it as "a",
        // "x", "y", "5". A null value or null list element throws NullPointerException at
        // toString().
        int argsLength = values.length;
        int length = argsLength;
        for (int index = 0; index < argsLength; index++) {
            if (values[index] instanceof IGenericList) {
                IGenericList list = (IGenericList) values[index];
                length--;
                length += list.size();
            }
        }
        String[] args = new String[length];

        int i = 0;
        for (int index = 0; index < argsLength; index++) {
            if (values[index] instanceof IGenericList) {
                IGenericList list = (IGenericList) values[index];
                int listLength = list.size();
                for (int j = 0; j < listLength; j++) {
                    args[i++] = list.get(j).toString();
                }
            } else {
                args[i++] = values[index].toString();
            }
        }
        return args;
    }

    /**
     * A first chunk is added before the loop, so an empty input returns a list holding one empty
     * chunk.
     */
    protected IGenericList<IGenericList<String>> getUuidListChunks(IGenericList<String> uuidList) {
        IGenericList<IGenericList<String>> result = new GenericList<>();

        IGenericList<String> _uuidListChunk = new GenericList<String>();
        result.add(_uuidListChunk);

        int count = 0;
        for(int index = 0; index < uuidList.size(); index++) {
            _uuidListChunk.add(uuidList.get(index));

            // The comparison reads count before the increment, so a new chunk starts after the
            // 101st id is added and each full chunk holds 101 ids. For exactly 101 ids, the result
            // is one chunk of 101 followed by an empty chunk.
            if(count++ == 100) {
                count = 0;
                _uuidListChunk = new GenericList<String>();
                result.add(_uuidListChunk);
            }
        }
        return result;
    }

    /**
     * Queried on every call, so each DAOThreadDebug line prints only in debug builds, showing the
     * calling thread's name for each DAO operation.
     */
    protected boolean isDebug() {
        return PlatformFactoryLocator.getPlatformFactory().getBuildInfo().isDebugBuild();
    }

    /**
     * Does nothing by default; subclasses that handle request-code deletes override it.
     */
    public void deleteRecordByRequestCode(int requestCode, String[] columnValues) { }
}

/*

    ########## Manifest Of Daos ##########

    - Get total record count     -> getRecordCount
    - Create/Save record         -> createRecord
    - Delete single/multi record -> deleteRecord
    - Delete all records         -> deleteAll
    - Check single record        -> isRecordExits
    - Get single record          -> getRecord
    - Get all record             -> getAllRecords
    - Get record list            -> getRecordListByColumn
                                    getRecordListByColumnIn
    - Get record by column       -> getRecordByColumn

*/
