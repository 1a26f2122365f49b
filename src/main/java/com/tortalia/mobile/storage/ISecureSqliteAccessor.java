/*
 * SQLite accessor whose open calls and key update take a secret key, in addition to the base
 * accessor operations.
 */
package com.tortalia.mobile.storage;

public interface ISecureSqliteAccessor extends ISqliteAccessor {
	
	public void openSqliteDatabaseSynchronously(String secretKey);
	public void openSqliteDatabaseWith(String secretKey);
	
	public void updateSecretKey(String secretKey);
	
	public String getSecretKey();
	
}
