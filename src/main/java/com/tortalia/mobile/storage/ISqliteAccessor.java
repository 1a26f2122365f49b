/*
 * Contract for an object that owns one SQLite database. It is configured with a name, a version,
 * creation and upgrade statements and a listener. It is then opened asynchronously or
 * synchronously, and it reports whether it is open, opening, secure or corrupted.
 */
package com.tortalia.mobile.storage;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.objectflavor.IVanilaObject;

public interface ISqliteAccessor extends IVanilaObject {

	/**
	 * The callback passed here is an ISqliteOpenListener, such as DAOFactory, which is told about
	 * open, failed open and close.
	 */
	public void initSqliteAccessorWith(String databaseName, int databaseVersion, 
			IGenericList<String> initStmts, IGenericList<String> upgradeStmts,
			ISqliteOpenListener callback);
	
	/**
	 * @throws VanilaException 
	 **/
	public void openSqliteDatabase() throws VanilaException ;
	
	/**
	 * @throws VanilaException 
	 **/
	public void openSqliteDatabaseSynchronously() throws VanilaException ;

	
	
	public boolean isSqliteDatabaseOpen();	
	
	public ISqliteOpenListener getCallback();
	public void setCallback(ISqliteOpenListener callback);

	public int getMigratedFromVersionNumber();
	
	public void closeSqliteDatabase();

	public boolean isOpening();
	public void upgradeTableSchema(int oldVersion, int newVersion, IGenericList<String> upgradeStatements);
	
	public boolean isSecure();
	public boolean isCorrupted();

}
