/*
 * Event carrying a database name and a load state expressed with the IDLE, FAILED and SUCCESS
 * codes.
 */
package com.tortalia.mobile.storage;

import com.tortalia.core.io.DataObject;

public class SqliteLoadedEvent extends DataObject {
	
	public static final String CLASS_NAME = "com.tortalia.mobile.storage.SqliteLoadedEvent";
	
	public static final int IDLE = 0;
	public static final int FAILED = 1;
	public static final int SUCCESS = 2;
	
	public String mDatabaseName;
	/**
	 * Both fields are public and mutable, and the constructor does no validation of the state.
	 */
	public int mState;
	
	public SqliteLoadedEvent(String databaseName, int state) {
		this.mDatabaseName = databaseName;
		this.mState = state;
	}
}
