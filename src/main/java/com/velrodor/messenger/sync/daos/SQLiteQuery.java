/*
 * Wraps one SQL string with its bound arguments and a row converter, and runs it against an
 * Android SQLite database as a single value, a column, a record list, a count or a write, each
 * call opening and closing its own cursor. Every synchronous method catches exceptions, prints
 * them and falls back to null, zero or false, so a failure returns the same value as an empty
 * result. The async variants post a job that calls the matching synchronous method and stores its
 * result on the job's token. The nested static jobs route create, update and delete requests to a
 * DAO, using the TreeTypedDAO overloads whenever a child policy other than -1 is set.
 */
package com.velrodor.messenger.sync.daos;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.job.AsyncToken;

public class SQLiteQuery<T extends DataObject> {

    private SQLiteDatabase database;
    private String query;
    private String[] params;
    private RecordConverter<T> converter;
    /**
     * Holds only the most recently posted async job; each async call replaces it, so cancel()
     * reaches just the latest one.
     */
    private AsyncQueryJob<T, ?> mAsyncJob;
    /**
     * -1 stands for no child policy; the value is handed unchanged to the converter for every row
     * converted.
     */
    private int childPolicy;

    /**
     * Builds a query whose converter always receives -1 as the child policy.
     */
    public SQLiteQuery(SQLiteDatabase db, String query, String[] params, RecordConverter<T> converter) {
        database = db;
        this.query = query;
        this.params = params;
        this.converter = converter;
        childPolicy = -1;
    }

    public SQLiteQuery(SQLiteDatabase db, String query, String[] params, RecordConverter<T> converter, int policy) {

        database = db;
        this.query = query;
        this.params = params;
        this.converter = converter;
        childPolicy = policy;
    }

    private void handleNoSuchColumnException(Exception e) {
        if (e.getMessage() != null && (e.getMessage().contains("has no column") || e.getMessage().contains("no such column"))) {
            MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication();
        }
    }

    /**
     * Returns the named column of the first row as a string; later rows are ignored, and the
     * result is null when there are no rows or any step throws.
     */
    public String getColumn(String columnName) {
        Cursor c = null;
        String column = null;
        try {
            c = database.rawQuery(query, params);
            if (c.moveToFirst()) {
                column = c.getString(c.getColumnIndex(columnName));
            }
        } catch (Exception e) {
            handleNoSuchColumnException(e);
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return column;
    }

    public IGenericList<String> getColumnList(String columnName) {

        Cursor c = null;
        GenericList<String> columnList = null;
        String column = null;
        try {
            c = database.rawQuery(query, params);
            // With zero rows the method returns null rather than an empty list; otherwise
            // moveToNext, starting from the cursor's position before the first row, visits every
            // row in order.
            if (c.getCount() > 0) {
                columnList = new GenericList<String>();
                while (c.moveToNext()) {
                    column = c.getString(c.getColumnIndex(columnName));
                    columnList.add(column);
                }
            }
        } catch (Exception e) {
            handleNoSuchColumnException(e);
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return columnList;
    }

    /**
     * Converts every row through the converter with this query's child policy and returns them in
     * cursor order, or null when the query returns no rows or the query itself throws.
     */
    public IGenericList<T> getRecordList() {
        Cursor c = null;
        GenericList<T> list = null;
        T genericObject = null;
        try {
            c = database.rawQuery(query, params);
            if (c.getCount() > 0) {
                list = new GenericList<T>();
                while (c.moveToNext()) {
                    // A row that fails to convert is printed and skipped, so the list can be
                    // shorter than the row count, even empty but non-null.
                    try {
                        genericObject = converter.toDataObject(c, childPolicy);
                        list.add(genericObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            handleNoSuchColumnException(e);
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return list;
    }

    public T getRecord() {
        Cursor c = null;
        T genericObject = null;
        try {
            c = database.rawQuery(query, params);
            // Only the first row is converted; extra rows are ignored and no rows gives null.
            if (c.moveToFirst()) {
                genericObject = converter.toDataObject(c, childPolicy);
            }
        } catch (Exception e) {
            handleNoSuchColumnException(e);
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return genericObject;
    }

    public int getCount() {
        Cursor c = null;
        int count = 0;
        try {
            c = database.rawQuery(query, params);
            // Counts every row of the full query result, so the whole query is run just to get the
            // count.
            count = c.getCount();
        } catch (Exception e) {
            handleNoSuchColumnException(e);
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return count;
    }

    public boolean execute() {
        Cursor c = null;
        int affectedRows = 0;
        try {
            // DELETE statements are split into table and where clause so the deleted row count is known
            if (query.startsWith("DELETE")) {
                String table = null;
                String whereClause = null;
                // For "DELETE FROM msgs WHERE id = ?" the table becomes "msgs" and the clause "id
                // = ?"; the +4 and +5 skip the keywords themselves. Matching is case-sensitive, so
                // a lower-case delete falls to the later branches, and only the first FROM and
                // WHERE are used.
                int fromIndex = query.indexOf("FROM");
                int whereIndex = query.indexOf("WHERE");
                // Without WHERE the clause stays null, which SQLiteDatabase.delete treats as
                // removing every row of the table.
                if (whereIndex == -1) {
                    table = query.substring(fromIndex + 4).trim();
                } else {
                    table = query.substring(fromIndex + 4, whereIndex).trim();
                    whereClause = query.substring(whereIndex + 5).trim();
                }
                // params fill the placeholders of the where clause, and delete returns how many
                // rows were removed.
                affectedRows = database.delete(table, whereClause, params);
            } else if (DatabaseUtils.getSqlStatementType(query) == DatabaseUtils.STATEMENT_SELECT) {
                c = database.rawQuery(query, params);
                // A select counts as successful only if the cursor returns at least one row.
                affectedRows = c.getCount();
            } else {
                // Any other statement counts as successful when it changes at least one row.
                SQLiteStatement statement = database.compileStatement(query);
                try {
                    statement.bindAllArgsAsStrings(params);
                    // executeUpdateDelete returns the number of rows the statement changed.
                    affectedRows = statement.executeUpdateDelete();
                } finally {
                    // Closing in finally releases the compiled statement even when binding or
                    // execution throws.
                    statement.close();
                }
            }
        } catch (Exception e) {
            handleNoSuchColumnException(e);
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        // True only when at least one row was deleted, returned or changed; an exception leaves
        // the count at 0 and so gives false.
        return affectedRows > 0;
    }

    /**
     * Posts a job that runs getRecordList and delivers the list through the returned token; the
     * job is remembered so cancel() can stop it.
     */
    public AsyncToken<IGenericList<T>> getRecordListAsync() {
        RecordListAsyncJob job = new RecordListAsyncJob(this);
        mAsyncJob = job;
        return job.post();
    }

    public AsyncToken<T> getRecordAsync() {
        RecordAsyncJob job = new RecordAsyncJob(this);
        mAsyncJob = job;
        return job.post();
    }

    public AsyncToken<Integer> getCountAsync() {
        CountAsyncJob job = new CountAsyncJob(this);
        mAsyncJob = job;
        return job.post();
    }

    public AsyncToken<Boolean> executeAsync() {
        ExecuteAsyncJob job = new ExecuteAsyncJob(this);
        mAsyncJob = job;
        return job.post();
    }

    /**
     * Does nothing if no async job has been started on this query.
     */
    public void cancel() {
        if (mAsyncJob != null)
            mAsyncJob.cancel();
    }

    public interface RecordConverter<T> {
        T toDataObject(Cursor c, int childPolicy);
    }

    /**
     * Maps the cursor's current row without a child policy.
     */
    public interface RowMapper<T> {
        T toDataObject(Cursor c);
    }

    private final class RecordListAsyncJob extends AsyncQueryJob<T, IGenericList<T>> {
        RecordListAsyncJob(SQLiteQuery<T> query) {
            super(query);
        }

        @Override
        protected final void executeQuery() {
            // The result is stored on the job's token, which is how the caller of
            // getRecordListAsync receives it.
            getToken().result = query.getRecordList();
        }
    }

    private final class RecordAsyncJob extends AsyncQueryJob<T, T> {
        RecordAsyncJob(SQLiteQuery<T> query) {
            super(query);
        }

        @Override
        protected final void executeQuery() {
            getToken().result = query.getRecord();
        }
    }

    private final class CountAsyncJob extends AsyncQueryJob<T, Integer> {
        CountAsyncJob(SQLiteQuery<T> query) {
            super(query);
        }

        @Override
        protected final void executeQuery() {
            getToken().result = query.getCount();
        }
    }

    private final class ExecuteAsyncJob extends AsyncQueryJob<T, Boolean> {
        ExecuteAsyncJob(SQLiteQuery<T> query) {
            super(query);
        }

        @Override
        protected final void executeQuery() {
            getToken().result = query.execute();
        }
    }

    public static class CreateAsyncJob<T extends DataObject> extends AsyncCUDJob<T, Integer> {

        private int childPolicy = -1;

        CreateAsyncJob(TypedDAO<T> dao, T dto) {
            super(dao, dto);
        }

        CreateAsyncJob(TreeTypedDAO<T> dao, T dto, int policy) {
            super(dao, dto);
            childPolicy = policy;
        }

        @Override
        protected void executeCud() {
            // -1 picks the plain DAO call; any other policy casts to TreeTypedDAO, which holds for
            // jobs built with the tree constructor.
            if (childPolicy == -1)
                dao.createRecord(dto);
            else
                ((TreeTypedDAO) dao).createRecord(dto, childPolicy);
        }
    }

    public static class UpdateAsyncJob<T extends DataObject> extends AsyncCUDJob<T, Integer> {

        private int childPolicy = -1;
        private boolean shallowUpdate = false;

        UpdateAsyncJob(TypedDAO<T> dao, T dto) {
            super(dao, dto);
        }

        UpdateAsyncJob(TreeTypedDAO<T> dao, T dto, int policy) {
            super(dao, dto);
            childPolicy = policy;
        }

        UpdateAsyncJob(TypedDAO<T> dao, T dto, boolean shallowUpdate) {
            super(dao, dto);
            this.shallowUpdate = shallowUpdate;
        }

        @Override
        protected void executeCud() {
            // shallowUpdate is consulted only when no child policy is set; a policy always goes to
            // the tree overload's full update.
            if (childPolicy == -1)
                if (shallowUpdate)
                    dao.updateRecordShallow(dto);
                else
                    dao.updateRecord(dto);
            else
                ((TreeTypedDAO) dao).updateRecord(dto, childPolicy);
        }
    }

    public static class DeleteAsyncJob<T extends DataObject> extends AsyncCUDJob<T, Boolean> {
        String primaryKey;
        int childPolicy = -1;
        int requestCode = -1;
        String[] params;
        boolean publish;
        private boolean deleteAllRows;

        /**
         * Marks a delete-all job; primaryKey and params stay null, which executeCud uses to reach
         * deleteAll.
         */
        DeleteAsyncJob(TypedDAO<T> dao) {
            super(dao, null);
            this.deleteAllRows = true;
        }

        DeleteAsyncJob(TypedDAO<T> dao, String primaryKey, boolean publish) {
            super(dao, null);
            this.primaryKey = primaryKey;
            this.publish = publish;
        }

        DeleteAsyncJob(TypedDAO<T> dao, String primaryKey, int policy, boolean publish) {
            super(dao, null);
            this.primaryKey = primaryKey;
            this.childPolicy = policy;
            this.publish = publish;
        }

        DeleteAsyncJob(TypedDAO<T> dao, int requestCode, String[] params, int policy) {
            super(dao, null);
            this.requestCode = requestCode;
            this.params = params;
            this.childPolicy = policy;
        }

        @Override
        public void execute() {
            // Runs with a primary key, params, or a delete-all request from the single-argument
            // constructor.
            if (dao != null && (deleteAllRows || primaryKey != null || params != null) && getToken() != null) {
                executeCud();
            }
        }

        @Override
        protected void executeCud() {
            // A request code of 0 or more takes precedence over primary-key and delete-all
            // handling.
            if (requestCode >= 0) {
                if (childPolicy == -1)
                    dao.deleteRecordByRequestCode(requestCode, params);
                else
                    ((TreeTypedDAO) dao).deleteRecordByRequestCode(requestCode, childPolicy, params);

            } else {
                // Only the delete-all constructor leaves both null here, so this branch clears the
                // whole table.
                if (primaryKey == null && params == null) {
                    dao.deleteAll();
                } else {
                    if (childPolicy == -1)
                        dao.deleteRecordByIdAndPublish(primaryKey, publish);
                    else
                        ((TreeTypedDAO) dao).deleteRecordByIdAndPublish(primaryKey, childPolicy, publish);
                }
            }
        }
    }

    public static class DeleteInAsyncJob<T extends DataObject> extends AsyncCUDJob<T, Boolean> {
        IGenericList<String> idList;
        int childPolicy = -1;

        DeleteInAsyncJob(TypedDAO<T> dao, IGenericList<String> idList) {
            super(dao, null);
            this.idList = idList;
        }

        DeleteInAsyncJob(TypedDAO<T> dao, IGenericList<String> idList, int policy) {
            super(dao, null);
            this.idList = idList;
            this.childPolicy = policy;
        }

        @Override
        public void execute() {
            // A null id list means nothing is deleted and executeCud is never called.
            if (dao != null && idList != null && getToken() != null) {
                executeCud();
            }
        }

        @Override
        protected void executeCud() {
            // Same policy rule as the other jobs: -1 deletes through the plain DAO, any other
            // value through the TreeTypedDAO overload.
            if (childPolicy == -1)
                dao.deleteRecordByIdList(idList);
            else
                ((TreeTypedDAO) dao).deleteRecordByIdList(idList, childPolicy);
        }
    }
}
