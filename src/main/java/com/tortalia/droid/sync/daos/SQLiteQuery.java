/*
 * Wraps a raw SQL string, its bound arguments, an open SQLiteDatabase and a row converter, and
 * runs the query on demand as a single column value, a column list, one or many converted records,
 * a row count, or a statement judged by the rows it affects. Each synchronous method opens its own
 * cursor, passes any exception to a missing-column check, prints it and swallows it, then closes
 * the cursor in finally, so failures come back as null, zero or false rather than as exceptions.
 * The async methods wrap those same synchronous methods in job objects, remember the latest job so
 * cancel() can reach it, and return that job's token. Static nested jobs carry create, update and
 * delete calls to a DAO, casting to the tree DAO overloads when a child policy other than -1 is
 * set.
 */
package com.tortalia.droid.sync.daos;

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

	/**
	 * Builds a data object from the cursor's current row; the int receives this query's
	 * childPolicy, which is -1 when the four-argument constructor was used.
	 */
	interface RecordConverter<T> {
		T toDataObject(Cursor cursor, 
				       int memberQualifierPolicy);
	}

	/**
	 * Maps the cursor's current row without a member qualifier policy.
	 */
	interface RowMapper<T> {
		T toDataObject(Cursor cursor);
	}
	
	private String query;
	private String[] params;
	private SQLiteDatabase database;
	private RecordConverter<T> converter;
	/**
	 * Handed unchanged to the converter for every row; -1 means no policy was given.
	 */
	private int childPolicy;
	/**
	 * Holds only the most recently started async job, so cancel() stops that one and no earlier
	 * job.
	 */
	private AsyncQueryJob<T, ?> mAsyncJob;
		
	public SQLiteQuery(SQLiteDatabase database,
			           String query,
			           String[] params,
			           RecordConverter<T> converter) {
		this.database = database;
		this.query = query;
		this.params = params;
		this.converter = converter;
		this.childPolicy = -1;
	}

    public SQLiteQuery(SQLiteDatabase database,
            		   String query,
            		   String[] params,
            		   RecordConverter<T> converter,
            		   int childPolicy) {
		this.database = database;
		this.query = query;
		this.params = params;
		this.converter = converter;
		this.childPolicy = childPolicy;
    }
	
	@SuppressWarnings("ConstantConditions")
	private void handleNoSuchColumnException(Exception exp) {
        if(exp.getMessage() != null && (exp.getMessage().contains("has no column") || 
          	   exp.getMessage().contains("no such column"))) {
        	MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication();
        } 
	}
	
	/**
	 * Reads the named column from the first row only; returns null when there are no rows, when
	 * the value is null, or when any exception is caught.
	 */
	public String getColumn(String columnName) {

		Cursor cursor = null;
		String columnValue = null;
		
		try {
			cursor = database.rawQuery(query, params);			
			if (cursor.moveToFirst()) {
				columnValue = cursor.getString(cursor.getColumnIndex(columnName));
			}
		
		} catch (Exception exp) {
			handleNoSuchColumnException(exp);
			exp.printStackTrace();
		}
				
		finally {
            if (cursor != null) { 
            	cursor.close();
            }			
		}
		
		return columnValue;
	}

	/**
	 * Returns null rather than an empty list when the query has no rows. If an exception hits
	 * mid-loop, the list built so far is still returned with only the rows read before it.
	 */
	public IGenericList<String> getColumnList(String columnName) {

		String item = null;
		Cursor cursor = null;
		GenericList<String> valueCollection = null;
				
		try {			
			cursor = database.rawQuery(query, params);			
			if (cursor.getCount() > 0) {
				valueCollection = new GenericList<String>();
			    // The cursor starts before the first row, so moveToNext visits each row beginning
			    // with the first.
			    while(cursor.moveToNext()) {				
				   item = cursor.getString(cursor.getColumnIndex(columnName));
				   valueCollection.add(item);
			   }
			}
			
		} catch (Exception exp) {
			handleNoSuchColumnException(exp);
			exp.printStackTrace();
		}
		
		finally {
            if (cursor != null) { 
            	cursor.close();
            }           				
		}
		
		return valueCollection;
	}
	
	/**
	 * Same null-for-no-rows rule as getColumnList, but each converted row is added instead of a
	 * single column.
	 */
	public IGenericList<T> getRecordList() {

		Cursor cursor = null;
		T item = null;
		GenericList<T> collection = null;
				
		try {
			cursor = database.rawQuery(query, params);
			if (cursor.getCount() > 0) {
				collection = new GenericList<T>();
			    while(cursor.moveToNext()) {			
			       // Conversion errors are caught per row, so a bad row is skipped and later rows
			       // still go in; the list can end shorter than the cursor's row count.
			       try {
			    	  item = converter.toDataObject(cursor, childPolicy);
			    	  collection.add(item);
			       } catch (Exception exp) {
			    	   exp.printStackTrace();
			       }
			    }
			}
			
		} catch (Exception exp) {
			handleNoSuchColumnException(exp);
			exp.printStackTrace();
		}
		
		finally {
           if (cursor != null) { 
        	   cursor.close();
           }           			
		}
				
		return collection;
	}
	
	/**
	 * Converts only the first row with the query's childPolicy; null when there are no rows or on
	 * error.
	 */
	public T getRecord() {

		Cursor cursor = null;
		T record = null;
		
		try {			
			cursor = database.rawQuery(query, params);
			if (cursor.moveToFirst()) {
				record = converter.toDataObject(cursor, childPolicy);
			}
		
		} catch (Exception exp) {
			handleNoSuchColumnException(exp);
			exp.printStackTrace();
		}
		
		finally {
           if (cursor != null) { 
        	   cursor.close();
           }           			
		}
		
		return record;		
	}
	
	/**
	 * Runs the full query just to read the cursor's row count; an error also yields 0, so it can't
	 * be told apart from an empty result.
	 */
	public int getCount() {

		Cursor cursor = null;
		int count = 0;
		
		try {
			cursor = database.rawQuery(query, params);						
			count = cursor.getCount();		
		} catch (Exception exp) {
			handleNoSuchColumnException(exp);
			exp.printStackTrace();
		}
		
		finally {
           if (cursor != null) { 
        	   cursor.close();
           }           			
		}
		
		return count;
	}
	
	/**
	 * Reports true only when at least one row was affected or returned, so a statement that
	 * matches nothing reads the same as one that failed.
	 */
	public boolean execute() {

		Cursor cursor = null;
		int noOfRowsImpacted = 0; 
		
		try {
			// DELETE is found by a case-sensitive prefix and split by hand. For "DELETE FROM items
			// WHERE id = ?", FROM is at 7 so fTokenPos is 11, WHERE is at 18, the table is " items
			// " trimmed to "items", and the clause after WHERE plus 5 is "id = ?".
			if (query.startsWith("DELETE")) { 
				int fTokenPos = query.indexOf("FROM") + 4; //"FROM";
				int wTokenPos = query.indexOf("WHERE");
				
				String tableName = null;
				String where = null;
				
				// Without WHERE the clause stays null, and SQLiteDatabase.delete then removes
				// every row in the table.
				if (wTokenPos == -1) {
					tableName = query.substring(fTokenPos).trim();
				}
				else {
					tableName = query.substring(fTokenPos, wTokenPos).trim();
					where = query.substring(wTokenPos + 5).trim();
				}
				// delete returns the number of rows removed, which feeds the true/false result.
				noOfRowsImpacted = database.delete(tableName, where, params);
			}
			else if (DatabaseUtils.getSqlStatementType(query) == DatabaseUtils.STATEMENT_SELECT) {
				// A select counts as successful only when its cursor yields at least
				// one row.
				cursor = database.rawQuery(query, params);						
				noOfRowsImpacted = cursor.getCount();
			}
			else {
				// Any other statement counts as successful when it changes at least one row.
				SQLiteStatement statement = database.compileStatement(query);
				try {
					statement.bindAllArgsAsStrings(params);
					noOfRowsImpacted = statement.executeUpdateDelete();
				} finally {
					// Closing in finally releases the compiled statement even when binding or
					// execution throws.
					statement.close();
				}
			}
		
		} catch (Exception exp) {
			handleNoSuchColumnException(exp);
			exp.printStackTrace();
		}
		
		finally {
           if (cursor != null) { 
        	   cursor.close();
           }           			
		}
		
		return (noOfRowsImpacted > 0);
	}

	/** Async Query **/
	
	public AsyncToken<IGenericList<T>> getRecordListAsync() {
		// The job runs getRecordList on this same query and stores the list in its token; post()
		// hands that token back, and mAsyncJob is replaced so cancel() targets this job.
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
	
	@SuppressWarnings("ConstantConditions")
	public void cancel() {
		if(null != mAsyncJob) mAsyncJob.cancel();
	}
	
	/**
	 * Each async job calls back into the enclosing query's synchronous method and stores what it
	 * returns as the token result, so it inherits that method's null, zero or false on failure.
	 */
	private final class RecordListAsyncJob extends 
	                             AsyncQueryJob<T, IGenericList<T>> {

		RecordListAsyncJob(SQLiteQuery<T> query) {
			super(query);
		}

		@Override
		protected final void executeQuery() {
			getToken().setResult(query.getRecordList());
		}		
	}

	private final class RecordAsyncJob extends 
	                             AsyncQueryJob<T, T> {

		RecordAsyncJob(SQLiteQuery<T> query) {
			super(query);
		}

		@Override
		protected final void executeQuery() {
			getToken().setResult(query.getRecord());
		}		
	}

	private final class CountAsyncJob extends 
	                             AsyncQueryJob<T, Integer> {

		CountAsyncJob(SQLiteQuery<T> query) {
			super(query);
		}

		@Override
		protected final void executeQuery() {
			getToken().setResult(query.getCount());
		}		
	}

	private final class ExecuteAsyncJob extends 
	                             AsyncQueryJob<T, Boolean> {

		ExecuteAsyncJob(SQLiteQuery<T> query) {
			super(query);
		}

		@Override
		protected final void executeQuery() {
			getToken().setResult(query.execute());
		}		
		
	}

	/** CUD Async Operations **/
	
	  public static class CreateAsyncJob<T extends DataObject> 
							 extends AsyncCUDJob<T, Integer> {
				
		/**
		 * -1 selects the plain createRecord. Only the second constructor can set another value,
		 * and it also takes a TreeTypedDAO, which keeps the cast in executeCud valid.
		 */
		private int childPolicy;
		
		CreateAsyncJob(TypedDAO<T> dao,
				         T dto) {
			super(dao, dto);
			this.childPolicy = -1;
		}

		CreateAsyncJob(TreeTypedDAO<T> dao,
						 T dto, int childPolicy) {
			super(dao, dto);
			this.childPolicy = childPolicy;
		}

		@Override
		protected void executeCud() {
			if (childPolicy == -1) {
				dao.createRecord(dto);
			}
			else {
				((TreeTypedDAO)dao).createRecord(dto, childPolicy);					
			}
		}					
	}
		 
	  public static class UpdateAsyncJob<T extends DataObject> 
							 extends AsyncCUDJob<T, Integer> {
				
		private int childPolicy;
		/**
		 * Only looked at when childPolicy is -1; the tree path always runs the full update with
		 * its policy.
		 */
		private boolean shallowUpdate;
		
		UpdateAsyncJob(TypedDAO<T> dao,
				         T dto) {
			super(dao, dto);
			this.childPolicy = -1;
			this.shallowUpdate = false;
		}

		UpdateAsyncJob(TreeTypedDAO<T> dao,
						 T dto, int childPolicy) {
			super(dao, dto);
			this.childPolicy = childPolicy;
			this.shallowUpdate = false;
		}

		UpdateAsyncJob(TypedDAO<T> dao,
				         T dto,
				         boolean shallowUpdate) {
			super(dao, dto);
			this.childPolicy = -1;						
			this.shallowUpdate = shallowUpdate;					
		}

		@Override
		protected void executeCud() {
			if (childPolicy == -1) {
				if(shallowUpdate) {
					dao.updateRecordShallow(dto);
				}
				else {
					dao.updateRecord(dto);
				}
			}
			else {
				((TreeTypedDAO)dao).updateRecord(dto, childPolicy);					
			}
		}					
	}
		 
	  public static class DeleteAsyncJob<T extends DataObject> 
							 extends AsyncCUDJob<T, Boolean> {
				
		String primaryKey;					
		int childPolicy;
		boolean publish;
		int requestCode;
		String[] params;
		/**
		 * Set only by the single-argument constructor, letting execute() run with neither a key
		 * nor params.
		 */
		private boolean deleteAllRows;
		
		/**
		 * Leaves primaryKey, params and requestCode unset (-1), so executeCud falls through to
		 * deleteAll.
		 */
		DeleteAsyncJob(TypedDAO<T> dao) {
			super(dao, null);
			this.childPolicy = -1;
			this.requestCode = -1;
			this.deleteAllRows = true;
		}
		
		DeleteAsyncJob(TypedDAO<T> dao,
				       String primaryKey,
				       boolean publish) {
			super(dao, null);
			this.primaryKey = primaryKey;					
			this.publish = publish;
			this.childPolicy = -1;
			this.requestCode = -1;
		}

		DeleteAsyncJob(TypedDAO<T> dao,
				        String primaryKey,
				        int childPolicy,
				        boolean publish) {
			super(dao, null);
			this.primaryKey = primaryKey;
			this.childPolicy = childPolicy;
			this.publish = publish;
			this.requestCode = -1;
		}

		/**
		 * The only constructor that sets a request code; a value of 0 or more takes priority over
		 * every other branch in executeCud.
		 */
		DeleteAsyncJob(TypedDAO<T> dao,
					    int requestCode, 
					    String[] params,
					    int childPolicy) {
			super(dao, null);
			this.requestCode = requestCode;
			this.params = params;
			this.childPolicy = childPolicy;
		}

		@Override
		public void execute() {	
			// Nothing runs unless there is a dao, a token, and either a primary key, params or a
			// delete-all request.
			if((dao == null) || (!deleteAllRows && (primaryKey == null) && (params == null)) || (getToken() == null)) {
				return;
			}
			executeCud();
		}
		
		@Override
		protected void executeCud() {
			// Branch order matters: request code first, then deleteAll when both key and params
			// are null, then delete by id with or without a child policy.
			if(requestCode >= 0) {			
				if (childPolicy == -1) {
					dao.deleteRecordByRequestCode(requestCode, params);
				}
				else {
					((TreeTypedDAO)dao)
					.deleteRecordByRequestCode(requestCode, childPolicy, params);					
				}
			}
			else if((primaryKey == null) && (params == null)) {
				dao.deleteAll();
			}
			else if (childPolicy == -1) {
				dao.deleteRecordByIdAndPublish(primaryKey, publish);
			}
			else {
				((TreeTypedDAO)dao)
				.deleteRecordByIdAndPublish(primaryKey, childPolicy, publish);					
			}
		}					
	}
		 
	  public static class DeleteInAsyncJob<T extends DataObject> 
							 extends AsyncCUDJob<T, Boolean> {
				
		IGenericList<String> idList;					
		int childPolicy;
		
		DeleteInAsyncJob(TypedDAO<T> dao,
				         IGenericList<String> idlist) {
			super(dao, null);
			this.idList = idlist;
			this.childPolicy = -1;
		}

		DeleteInAsyncJob(TypedDAO<T> dao,
					     IGenericList<String> idlist,
					     int childPolicy) {
			super(dao, null);
			this.idList = idlist;
			this.childPolicy = childPolicy;
		}

		@Override
		public void execute() {	
			// Only a null list is rejected; an empty list is still passed on to the dao.
			if((dao == null) || (idList == null) || (getToken() == null)) {
				return;
			}
			executeCud();
		}
		
		@Override
		protected void executeCud() {
			if (childPolicy == -1) {
				dao.deleteRecordByIdList(idList);
			}
			else {
				((TreeTypedDAO)dao).deleteRecordByIdList(idList, childPolicy);					
			}
		}					
	}
}
