/*
 * Base for data access objects over a SQLCipher database: it holds the handle and maps the
 * transaction interface onto it, and setSQLiteDatabase swaps the handle.
 */
package com.tortalia.droid.storage.securedb;

import com.tortalia.mobile.storage.ITransactionHandler;

import net.sqlcipher.database.SQLiteDatabase;

public abstract class SecureSqliteDataAccessObject implements ITransactionHandler
{

	public SecureSqliteDataAccessObject(SQLiteDatabase pDatabase)
	{
		mDatabase = pDatabase;
	}

	public void setSQLiteDatabase(final SQLiteDatabase pDatabase)
	{
		mDatabase = pDatabase;
	}

	@Override
	public void startTransaction()
	{
		mDatabase.beginTransaction();
	}

	@Override
	public void commitTransaction()
	{
		// setTransactionSuccessful must come before endTransaction, or SQLite rolls the work back.
		mDatabase.setTransactionSuccessful();
		mDatabase.endTransaction();
	}

	protected SQLiteDatabase mDatabase;
}
