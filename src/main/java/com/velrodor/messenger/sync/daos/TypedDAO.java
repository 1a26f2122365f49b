package com.velrodor.messenger.sync.daos;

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
 * Base DAO for the one table described by mTableInfo. Dependable DAOs point at this table through
 * their foreignKey column, which holds this table's primary key value; the deleting methods clear
 * those rows before this table's own. Each Async method wraps the same work in a SQLiteQuery job
 * or async call and returns its AsyncToken.
 */
public abstract  class TypedDAO<T extends DataObject> extends SqliteDataAccessObject implements SQLiteQuery.RecordConverter<T>{
    /*
    SQLite table info of this DAO's table
     */
    protected SQLiteTableInfo<T> mTableInfo;


    /**
     * Creates a DAO for the given table
     * @param tableInfo {@link SQLiteTableInfo} of {@link TypedDAO} for its table
     * @param databaseHandler accessor of the SQLite database
     */
    public TypedDAO(SQLiteTableInfo<T> tableInfo, ISqliteAccessor databaseHandler) {
        super(databaseHandler);
        // tableInfo is not null-checked, and every method dereferences mTableInfo.
        mTableInfo = tableInfo;
    }

    /**
     * Method to get Table info of the DAO
     * @return {@link SQLiteTableInfo} object of the DAO
     */
    public SQLiteTableInfo getTableInfo() {
        // This is returned as a raw type. The cascade loops read each child's foreignKey through
        // it.
        return mTableInfo;
    }

    /**
     * Creates a record in the table
     * @param object Object of {@link DataObject} type
     * @return result of the insert for that record
     */
    public abstract int createRecord(T object);

    /**
     * Converts cursor to a particular data type of DataObject type
     * @param cursor cursor to be converted
     * @return a data object of concrete class of the DAO
     */
    public abstract T toDataObject(Cursor cursor);

    @Override
    public T toDataObject(Cursor cursor, int rowNumber) {
        // rowNumber is ignored, so the converter reads whatever row the cursor is positioned on.
        return toDataObject(cursor);
    }

    /**
     * Method for a DAO to get a list all depandable
     * DAOs (DAOs that have foreign key reference,
     * having this DAO's primary key) list
     * @return Generic List of dependable DAOs
     */
    protected IGenericList<TypedDAO<?>> loadDependableDaoList() {
        //by default no dependable DAO
        return null;
    }

    /**
     * Only deleteRecord reads this. Returning false there disables the cascade for that one
     * object.
     */
    protected boolean needDependableDAODeleteCall(T t) {
        return true;
    }

    /**
     * Hook for subclasses to delete records by a request code; does nothing by default.
     *
     * @param requestCode Request code
     * @param childRelatedValues values needed to find the records to delete
     */
    public void deleteRecordByRequestCode(int requestCode, String[] childRelatedValues){}

    /**
     * updateRecordShallow calls this only after it has already deleted the row, so a subclass that
     * uses shallow updates must override it.
     */
    protected int createRecordShallow(T dataObject) {
        throw new UnsupportedOperationException("Override before calling");
    }

    public AsyncToken<Integer> createRecordAsync(T dataObject) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> createRecordAsync from "+Thread.currentThread().getName());
        }
        SQLiteQuery.CreateAsyncJob<T> asyncJob = new SQLiteQuery.CreateAsyncJob<T>(this, dataObject);
        return asyncJob.post();
    }

    /**
     * update a record in the table
     *
     * @param dataObject Object of {@link DataObject} type
     * @return result of {@link #createRecord} for that record
     */
    public int updateRecord(T dataObject) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> updateRecord from "+Thread.currentThread().getName());
        }
        // The two-argument overload cascades, so rows of dependable DAOs whose foreign key equals
        // this primary key are deleted before the object is inserted again. Only createRecord
        // decides what is written back.
        deleteRecordByIdAndPublish(mTableInfo.getValueOf(dataObject, mTableInfo.primaryKey), false);
        return createRecord(dataObject);
    }

    public AsyncToken<Integer> updateRecordAsync(T dataObject) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> updateRecordAsync from "+Thread.currentThread().getName());
        }
        SQLiteQuery.UpdateAsyncJob<T> asyncJob = new SQLiteQuery.UpdateAsyncJob<T>(this, dataObject);
        return asyncJob.post();
    }

    public int updateRecordShallow(T dataObject) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> updateRecordShallow from "+Thread.currentThread().getName());
        }
        // Only this table's row is removed, with no cascade and no database liveness check.
        deleteRecordByColumn(mTableInfo.primaryKey, mTableInfo.getValueOf(dataObject, mTableInfo.primaryKey));
        return createRecordShallow(dataObject);
    }

    public AsyncToken<Integer> updateRecordShallowAsync(T dataObject) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> updateRecordShallowAsync from "+Thread.currentThread().getName());
        }
        SQLiteQuery.UpdateAsyncJob<T> asyncJob = new SQLiteQuery.UpdateAsyncJob<T>(this, dataObject, true);
        return asyncJob.post();
    }

    /**
     * Deletes all the entries in the data table
     * calls all its dependable DAOs' delete method
     * @return result of the delete query
     */
    public boolean deleteAll() {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> deleteAll from "+Thread.currentThread().getName());
        }
        IGenericList<TypedDAO<?>> childDAOList = this.loadDependableDaoList();
        // Children are cleared before this table, and each child first recurses into its own
        // dependable DAOs. A null list and an empty list both mean no children.
        if(null != childDAOList && childDAOList.size() >0) {
            for (TypedDAO<?> childDAO : childDAOList) {
                childDAO.deleteAll();
            }
        }
        StringBuilder deleteQuery = new StringBuilder("DELETE FROM ");
        deleteQuery.append(mTableInfo.name);
        SQLiteQuery<T> sqLiteQuery = new SQLiteQuery<T>(mDatabase, deleteQuery.toString(), null, this);
        return sqLiteQuery.execute();
    }

    public AsyncToken<Boolean> deleteAllAsync() {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> deleteAllAsync from "+Thread.currentThread().getName());
        }
        SQLiteQuery.DeleteAsyncJob<T> asyncJob = new SQLiteQuery.DeleteAsyncJob<T>(this);
        return asyncJob.post();
    }

    /**
     * Deletes entry associated with the given primary key from table
     * deleted entries cannot be retrieved back
     * @param dataObject DataObject to be deleted
     * @return result of the delete query
     */
    public boolean deleteRecord(T dataObject) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> deleteRecordById from "+Thread.currentThread().getName());
        }
        boolean needDependableDAODeleteCall = needDependableDAODeleteCall(dataObject);
        return deleteRecordByIdAndPublish(mTableInfo.getValueOf(dataObject, mTableInfo.primaryKey), true, needDependableDAODeleteCall);
    }

    /**
     * Deletes entry associated with the given primary key from table
     * deleted entries cannot be retrieved back
     * @param id primary key value of the entry
     * @return result of the delete query
     */
    public boolean deleteRecordById(String id) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> deleteRecordById from "+Thread.currentThread().getName());
        }
        // This always cascades. deleteRecord instead lets needDependableDAODeleteCall decide.
        return deleteRecordByIdAndPublish(id, true);
    }

    public AsyncToken<Boolean> deleteRecordByIdAsync(String id) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> deleteRecordByIdAsync from "+Thread.currentThread().getName());
        }
        SQLiteQuery.DeleteAsyncJob<T> asyncJob = new SQLiteQuery.DeleteAsyncJob<T>(this, id, true);
        return asyncJob.post();
    }

    /**
     * This overload always cascades to dependable DAOs.
     */
    public boolean deleteRecordByIdAndPublish(String id, boolean publish) {
        return deleteRecordByIdAndPublish(id, publish, true);
    }

    public boolean deleteRecordByIdAndPublish(String id, boolean publish, boolean cascadingDelete) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : "+mTableInfo.name +"DAO -> deleteRecordByIdAndPublish from "+Thread.currentThread().getName());
        }
        //check database is active or not first
        boolean isDBLive = fixSQLiteDatabaseLoss();

        // When the database is not live, nothing is deleted, here or in dependable DAOs. A
        // SqliteObjectLostEvent is published and false is returned.
        if(isDBLive) {
            if(cascadingDelete) {
                IGenericList<TypedDAO<?>> childDAOList = this.loadDependableDaoList();

                if(null != childDAOList && childDAOList.size() > 0) {
                    //see if this record exist or not
                    //if this record does not exist, delete call won't be executed to child DAOs
                    T t = getRecord(id);

                    if(null !=t) {
                        for (TypedDAO<?> childDAO : childDAOList) {
                            // Child rows are matched on the child's foreignKey column against this
                            // record's primary key value.
                            childDAO.deleteRecordByColumn(childDAO.getTableInfo().foreignKey, id);
                        }
                    }
                }
            }
            // The own row is deleted last, after its dependents. With cascadingDelete false, or
            // with no dependable DAOs, this is the only delete.
            return deleteRecordByColumn(mTableInfo.primaryKey, id);
        } else {
            PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(new SqliteObjectLostEvent());
            return false;
        }
    }

    public boolean deleteRecordByColumn(String columnName, String columnValue) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> deleteRecordByColumn from "+Thread.currentThread().getName());
        }
        StringBuilder deleteQuery = new StringBuilder("DELETE FROM ");
        deleteQuery.append(mTableInfo.name);
        deleteQuery.append(" WHERE ");
        deleteQuery.append(columnName);
        deleteQuery.append(" = ?");
        // String.valueOf turns a null value into the text "null", so a null value matches rows
        // holding that text and never SQL NULL. Only the value is bound; columnName goes into the
        // SQL text as is and must be a column of this table.
        SQLiteQuery<T> sqLiteQuery = new SQLiteQuery<T>(mDatabase, deleteQuery.toString(), new String[]{String.valueOf(columnValue)}, this);
        return sqLiteQuery.execute();
    }

    /**
     * Like deleteRecordByColumn, this never touches dependable DAOs.
     */
    public AsyncToken<Boolean> deleteRecordByColumnAsync(String columnName, String columnValue) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> deleteRecordByColumnAsync from "+Thread.currentThread().getName());
        }
        StringBuilder deleteQuery = new StringBuilder("DELETE FROM ");
        deleteQuery.append(mTableInfo.name);
        deleteQuery.append(" WHERE ");
        deleteQuery.append(columnName);
        deleteQuery.append(" = ?");
        SQLiteQuery<T> sqLiteQuery = new SQLiteQuery<T>(mDatabase, deleteQuery.toString(), new String[]{String.valueOf(columnValue)}, this);
        return sqLiteQuery.executeAsync();
    }

    /**
     * Deletes records with the given unique ids from the database
     * This will also delete all its depandable DAOs' objects
     * @param listOfUuids list of uuids to be deleted
     * @return result of the delete query
     */
    public boolean deleteRecordByIdList(IGenericList<String> listOfUuids) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> deleteRecordByIdList from " + Thread.currentThread().getName());
        }
        IGenericList<TypedDAO<?>> childDAOList = this.loadDependableDaoList();

        // Unlike deleteRecordByIdAndPublish, this checks neither database liveness nor whether the
        // ids exist before deleting child rows.
        if(null != childDAOList && childDAOList.size() > 0) {
            for (TypedDAO<?> childDAO : childDAOList) {
                //calling child DAO's delete function of given UUIDs
                childDAO.deleteRecordByColumnInList(childDAO.getTableInfo().foreignKey, listOfUuids);
            }
        }

        //calling delete call on self
        return deleteRecordByColumnInList(mTableInfo.primaryKey, listOfUuids);
    }

    public AsyncToken<Boolean> deleteRecordByIdListAsync(IGenericList<String> listOfUuids) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> deleteRecordByIdListAsync from " + Thread.currentThread().getName());
        }
        SQLiteQuery.DeleteInAsyncJob<T> asyncJob = new SQLiteQuery.DeleteInAsyncJob<T>(this, listOfUuids);
        return asyncJob.post();
    }

    /**
     * Method to chunk UUIDs list into small chunk and then delete them one by one
     * @param listOfUuids List of UUIDs to get deleted
     * @return true if the delete of any chunk returned true else, false
     */
    protected boolean deleteRecordByIdListChunkByChunk(IGenericList<String> listOfUuids) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> deleteRecordByIdListChunkByChunk from " + Thread.currentThread().getName());
        }
        boolean isAnyChunkDeleted = false;
        if(null !=listOfUuids && listOfUuids.size() > 0) {
            IGenericList<IGenericList<String>> uuidsListChunks = getUuidListChunks(listOfUuids);

            for(IGenericList<String> chunk : uuidsListChunks) {
                // Each chunk goes through deleteRecordByIdList, so dependable DAOs are also
                // cleared chunk by chunk.
                boolean isThisChunkDeleted = deleteRecordByIdList(chunk);
                // The non-short-circuit |= makes every chunk run, even after an earlier one has
                // reported true.
                isAnyChunkDeleted |= isThisChunkDeleted;
            }
        }
        return isAnyChunkDeleted;
    }

    public boolean deleteRecordByColumnInList(String columnName, IGenericList<String> listOfUuids) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : "+mTableInfo.name +"DAO -> deleteRecordByColumnInList from "+Thread.currentThread().getName()) ;
        }
        StringBuilder deleteQuery = new StringBuilder("DELETE FROM ");
        deleteQuery.append(mTableInfo.name);
        deleteQuery.append(" WHERE ");
        deleteQuery.append(columnName);
        deleteQuery.append(" IN ");
        // The number of placeholders equals the list size, so each id binds to one '?' in list
        // order.
        deleteQuery.append(getInClausePlaceHolders(listOfUuids.size()));

        // The list must be a GenericList backed by an ArrayList, or these casts throw
        // ClassCastException. A null list fails earlier, at size().
        ArrayList<String> collection = (ArrayList<String>) ((GenericList)listOfUuids).mCollection;
        String selectionArgs[] = collection.toArray(new String[collection.size()]);

        SQLiteQuery<T> sqLiteQuery = new SQLiteQuery<T>(mDatabase, deleteQuery.toString(), selectionArgs, this);
        return sqLiteQuery.execute();
    }

    public AsyncToken<Boolean> deleteRecordByColumnInListAsync(String columnName, IGenericList<String> listOfUuids) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> deleteRecordByColumnInListAsync from " + Thread.currentThread().getName());
        }
        StringBuilder deleteQuery = new StringBuilder("DELETE FROM ");
        deleteQuery.append(mTableInfo.name);
        deleteQuery.append(" WHERE ");
        deleteQuery.append(columnName);
        deleteQuery.append(" IN ");
        deleteQuery.append(getInClausePlaceHolders(listOfUuids.size()));

        ArrayList<String> collection = (ArrayList<String>) ((GenericList)listOfUuids).mCollection;
        String selectionArgs[] = collection.toArray(new String[collection.size()]);

        SQLiteQuery<T> sqLiteQuery = new SQLiteQuery<T>(mDatabase, deleteQuery.toString(), selectionArgs, this);
        return sqLiteQuery.executeAsync();
    }

    /**
     * Returns total number of records in the table
     * @return an integer type number counting total number records in the table
     */
    public int getRecordCount() {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> getRecordCount from "+Thread.currentThread().getName());
        }
        StringBuilder query = new StringBuilder("SELECT * FROM ");
        query.append(mTableInfo.name);
        SQLiteQuery<T> sqLiteQuery = new SQLiteQuery<T>(mDatabase, query.toString(), null, this);
        // The count comes from a SELECT * over the whole table, not from COUNT(*).
        return sqLiteQuery.getCount();
    }

    public AsyncToken<Integer> getRecordCountAsync() {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> getRecordCountAsync from "+Thread.currentThread().getName());
        }
        StringBuilder query = new StringBuilder("SELECT * FROM ");
        query.append(mTableInfo.name);
        SQLiteQuery<T> sqLiteQuery = new SQLiteQuery<T>(mDatabase, query.toString(), null, this);
        return sqLiteQuery.getCountAsync();
    }

    /**
     * Returns all the records in the table
     * @return a list of data objects of concrete class of the DAO
     */
    public IGenericList<T> getAllRecords() {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> getAllRecords from "+Thread.currentThread().getName());
        }
        StringBuilder query = new StringBuilder("SELECT * FROM ");
        query.append(mTableInfo.name);
        SQLiteQuery<T> sqLiteQuery = new SQLiteQuery<T>(mDatabase, query.toString(), null, this);
        return sqLiteQuery.getRecordList();
    }

    public AsyncToken<IGenericList<T>> getAllRecordsAsync() {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> getAllRecordsAsync from "+Thread.currentThread().getName());
        }
        StringBuilder query = new StringBuilder("SELECT * FROM ");
        query.append(mTableInfo.name);
        SQLiteQuery<T> sqLiteQuery = new SQLiteQuery<T>(mDatabase, query.toString(), null, this);
        return sqLiteQuery.getRecordListAsync();
    }

    /**
     * Returns the record for given id
     *
     * @param id The primary key value
     * @return a data object of concrete class of the DAO
     */
    public T getRecord(String id) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> getRecord from "+Thread.currentThread().getName());
        }
        StringBuilder query = new StringBuilder("SELECT * FROM ");
        query.append(mTableInfo.name);
        query.append(" WHERE ");
        query.append(mTableInfo.primaryKey);
        query.append(" =?");
        // A null id also becomes the text "null" here.
        String selectionArgs[] = new String[]{String.valueOf(id)};

        SQLiteQuery<T> sqLiteQuery = new SQLiteQuery<T>(mDatabase, query.toString(), selectionArgs, this);
        return  sqLiteQuery.getRecord();
    }

    public AsyncToken<T> getRecordAsync(String id) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> getRecordAsync from "+Thread.currentThread().getName());
        }
        StringBuilder query = new StringBuilder("SELECT * FROM ");
        query.append(mTableInfo.name);
        query.append(" WHERE ");
        query.append(mTableInfo.primaryKey);
        query.append(" =?");
        String selectionArgs[] = new String[]{String.valueOf(id)};

        SQLiteQuery<T> sqLiteQuery = new SQLiteQuery<T>(mDatabase, query.toString(), selectionArgs, this);
        return sqLiteQuery.getRecordAsync();
    }

    public boolean isRecordExits(String id) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> getRecordCount from "+Thread.currentThread().getName());
        }
        StringBuilder query = new StringBuilder("SELECT * FROM ");
        query.append(mTableInfo.name);
        query.append(" WHERE ");
        query.append(mTableInfo.primaryKey);
        query.append(" = ?");
        String[] selectionArgs = {String.valueOf(id)};
        SQLiteQuery<T> sqLiteQuery = new SQLiteQuery<T>(mDatabase, query.toString(), selectionArgs, this);
        // This is true for one or more matching rows, so duplicate keys still report true.
        return sqLiteQuery.getCount() > 0;
    }

    /**
     * Returns the record for for a specific column name
     *
     * @param columnValue value of the column to search for
     * @param columnName name of the column to search for
     * @return a data object of concrete class of the DAO
     */
    public T getRecordByColumn(String columnName, String columnValue) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> getRecordByColumn from "+Thread.currentThread().getName());
        }
        StringBuilder query = new StringBuilder("SELECT * FROM ");
        query.append(mTableInfo.name);
        query.append(" WHERE ");
        query.append(columnName);
        query.append(" = ?");
        String selectionArgs[] = new String[]{String.valueOf(columnValue)};

        SQLiteQuery<T> sqLiteQuery = new SQLiteQuery<T>(mDatabase, query.toString(), selectionArgs, this);
        return  sqLiteQuery.getRecord();
    }

    public AsyncToken<T> getRecordByColumnAsync(String columnName, String columnValue) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> getRecordByColumnAsync from "+Thread.currentThread().getName());
        }
        StringBuilder query = new StringBuilder("SELECT * FROM ");
        query.append(mTableInfo.name);
        query.append(" WHERE ");
        query.append(columnName);
        query.append(" = ?");
        String selectionArgs[] = new String[]{String.valueOf(columnValue)};

        SQLiteQuery<T> sqLiteQuery = new SQLiteQuery<T>(mDatabase, query.toString(), selectionArgs, this);
        return  sqLiteQuery.getRecordAsync();
    }

    /**
     * Returns the record list for for a specific column name
     *
     * @param columnValue value of the column to search for
     * @param columnName name of the column to search for
     * @return a list of data objects of concrete class of the DAO
     */
    public IGenericList<T> getRecordListByColumn(String columnName, String columnValue) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> getRecordListByColumn from "+Thread.currentThread().getName());
        }
        StringBuilder query = new StringBuilder("SELECT * FROM ");
        query.append(mTableInfo.name);
        query.append(" WHERE ");
        query.append(columnName);
        query.append(" = ?");
        String selectionArgs[] = new String[]{String.valueOf(columnValue)};

        SQLiteQuery<T> sqLiteQuery = new SQLiteQuery<T>(mDatabase, query.toString(), selectionArgs, this);
        return  sqLiteQuery.getRecordList();
   }

    public AsyncToken<IGenericList<T>> getRecordListByColumnAsync(String columnName, String columnValue) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name +"DAO -> getRecordListByColumnAsync from "+Thread.currentThread().getName());
        }
        StringBuilder query = new StringBuilder("SELECT * FROM ");
        query.append(mTableInfo.name);
        query.append(" WHERE ");
        query.append(columnName);
        query.append(" = ?");
        String selectionArgs[] = new String[]{String.valueOf(columnValue)};

        SQLiteQuery<T> sqLiteQuery = new SQLiteQuery<T>(mDatabase, query.toString(), selectionArgs, this);
        return  sqLiteQuery.getRecordListAsync();
    }

    /**
     * Returns the record list for a specific column name in the given list
     *
     * @param columnIdList value of the column to search for
     * @param columnName name of the column to search for
     * @return a list of data objects of concrete class of the DAO
     */
    public IGenericList<T> getRecordListByColumnIn(String columnName, IGenericList<String> columnIdList) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecordListByColumnIn from " + Thread.currentThread().getName());
        }
        StringBuilder query = new StringBuilder("SELECT * FROM ");
        query.append(mTableInfo.name);
        query.append(" WHERE ");
        query.append(columnName);
        query.append(" IN ");
        query.append(getInClausePlaceHolders(columnIdList.size()));

        // The same list rules as deleteRecordByColumnInList apply here.
        ArrayList<String> collection = (ArrayList<String>) ((GenericList)columnIdList).mCollection;
        String selectionArgs[] = collection.toArray(new String[collection.size()]);

        SQLiteQuery<T> sqLiteQuery = new SQLiteQuery<T>(mDatabase, query.toString(), selectionArgs, this);
        return  sqLiteQuery.getRecordList();
    }

    public AsyncToken<IGenericList<T>> getRecordListByColumnInAsync(String columnName, IGenericList<String> columnIdList) {
        if(isDebug()) {
            System.out.println("DAOThreadDebug : " + mTableInfo.name + "DAO -> getRecordListByColumnInAsync from " + Thread.currentThread().getName());
        }
        StringBuilder query = new StringBuilder("SELECT * FROM ");
        query.append(mTableInfo.name);
        query.append(" WHERE ");
        query.append(columnName);
        query.append(" IN ");
        query.append(getInClausePlaceHolders(columnIdList.size()));

        ArrayList<String> collection = (ArrayList<String>) ((GenericList)columnIdList).mCollection;
        String selectionArgs[] = collection.toArray(new String[collection.size()]);

        SQLiteQuery<T> sqLiteQuery = new SQLiteQuery<T>(mDatabase, query.toString(), selectionArgs, this);
        return  sqLiteQuery.getRecordListAsync();
    }

    /**
     * Get a place holder for IN query ( (?, ?, ...) )
     * @param placeHolderCount total number of place holders
     * @return a String of place holder
     */
    protected String getInClausePlaceHolders(int placeHolderCount) {
        // A count of 3 gives "(?, ?, ?)". A count of 0 or less gives "()".
        StringBuilder placeHolders = new StringBuilder();
        placeHolders.append("(");
        for (int i=0; i<placeHolderCount; i++) {
            placeHolders.append("?");
            if(i != placeHolderCount -1) {
                placeHolders.append(", ");
            }
        }
        placeHolders.append(")");

        return placeHolders.toString();
    }

    /**
     * Converts objects to a String array, flattening any lists among them
     * @param args objects or lists of objects
     * @return String[] type
     */
    protected String[] toStringArray(Object... args) {
        String result[];
        int arrayLength = args.length;

        // The first pass sizes the result, with each list replacing its own slot by its elements.
        // For example, args ("a", [x, y], 5) give a length of 3 - 1 + 2 = 4 and the result {"a",
        // "x", "y", "5"}.
        for (int i = 0; i < args.length; i++) {
            if(args[i] instanceof  IGenericList<?>) {
                IGenericList<?> inList = (IGenericList<?>) args[i];
                arrayLength--;
                arrayLength += inList.size();
            }
        }

        result = new String[arrayLength];
        int currentIndex = 0;
        for (int i = 0; i < args.length; i++) {
            if(args[i] instanceof  IGenericList<?>) {
                IGenericList<?> inList = (IGenericList<?>) args[i];
                int listSize = inList.size();
                for(int j=0; j<listSize; j++) {
                    result[currentIndex] = inList.get(j).toString();
                    currentIndex++;
                }
            } else {
                // A null argument or a null list element throws NullPointerException at
                // toString().
                result[currentIndex] = args[i].toString();
                currentIndex++;
            }
        }

        return result;
    }

    protected IGenericList<IGenericList<String>> getUuidListChunks(IGenericList<String> uuidsList) {
        IGenericList<IGenericList<String>> finalUuidListChunk = new GenericList<IGenericList<String>>();
        IGenericList<String> uuidListChunk = new GenericList<String>();
        finalUuidListChunk.add(uuidListChunk);
        // Chunking keeps each IN list far below SQLite's limit on bound parameters per statement.
        int uuidSelectLimit = 100;
        int count = 0;
        for (int i = 0; i < uuidsList.size(); i++) {
            uuidListChunk.add(uuidsList.get(i));
            // count holds the number of ids in the chunk before this one
            if(count++ == uuidSelectLimit){
                // When the list size is an exact multiple of 101, the last chunk opened here stays
                // empty, so 101 ids give one full chunk followed by an empty one.
                uuidListChunk = new GenericList<String>();
                finalUuidListChunk.add(uuidListChunk);
                count = 0;
            }
        }
        return finalUuidListChunk;
    }

    /**
     * Every public method logs its name and calling thread when this returns true.
     */
    protected boolean isDebug() {
        return PlatformFactoryLocator.getPlatformFactory().getBuildInfo().isDebugBuild();
    }
}
