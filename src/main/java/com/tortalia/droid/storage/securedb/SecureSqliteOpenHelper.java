/*
 * SQLCipher open helper that hands schema creation back to the connector: when the database file
 * is new, onCreate runs the connector's create schemas. The null passed to the superclass is the
 * cursor factory, so default cursors are used.
 */
package com.tortalia.droid.storage.securedb;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

final class SecureSqliteOpenHelper extends SQLiteOpenHelper
{
	public SecureSqliteOpenHelper(SecureSqliteConnector pConnector, Context context, String pDBName,
			int pDBVersion)
	{
		super(context, pDBName, null, pDBVersion);
		connector = pConnector;
	}

	@Override
	public final void onCreate(SQLiteDatabase pDatabase)
	{
		connector.executeCreateSchemas(pDatabase);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase pDatabase, int oldVersion, int newVersion)
	{
	}

	private final SecureSqliteConnector connector;
}
