/*
 * Cursor over SQLite query results. Movement methods return a boolean for success, and the typed
 * getters read a column of the current row by index.
 */
package com.tortalia.mobile.storage;

import com.tortalia.core.objectflavor.IVanilaObject;

public interface ISqliteCursor extends IVanilaObject {

	void close();

	int getCount();

	int getPosition();

	boolean move(int offset);

	boolean moveToPosition(int position);

	boolean moveToFirst();

	boolean moveToLast();

	boolean moveToNext();

	boolean moveToPrevious();

	boolean isFirst();

	boolean isLast();

	boolean isBeforeFirst();

	boolean isAfterLast();

	int getColumnIndex(String columnName);

	int getColumnCount();

	String getColumnName(int columnIndex);

	String[] getColumnNames();

	byte[] getBlob(int columnIndex);

	String getString(int columnIndex);

	short getShort(int columnIndex);

	int getInt(int columnIndex);

	long getLong(int columnIndex);

	float getFloat(int columnIndex);

	double getDouble(int columnIndex);
	
	int getType(int columnIndex);
	
	boolean isNull(int columnIndex); 

	/**
	 * Fields declared in an interface are implicitly static and final, so these are fixed codes
	 * for the column value kinds null, integer, float, string and blob.
	 */
	public int FIELD_TYPE_NULL = 0;
	
	public int FIELD_TYPE_INTEGER = 1;
	
	public int FIELD_TYPE_FLOAT  = 2;
	
	public int FIELD_TYPE_STRING = 3;
	
	public int FIELD_TYPE_BLOB =  4;

	public int getColumnIndexOrThrow(String columnName);

	public boolean isClosed() ;

}
