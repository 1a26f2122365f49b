/*
 * Callbacks through which an accessor reports that the database opened, failed to open or closed,
 * plus a query of whether it is currently usable.
 */
package com.tortalia.mobile.storage;

public interface ISqliteOpenListener {

	
	public void onSQLiteDatabaseFailedToOpen(ISqliteAccessor sqliteAccessor);
	public void onSQLiteDatabaseOpen(ISqliteAccessor sqliteAccessor);
	public void onSQLiteDatabaseClose(ISqliteAccessor sqliteAccessor);
	
	public boolean isSqliteAccessible();

}
