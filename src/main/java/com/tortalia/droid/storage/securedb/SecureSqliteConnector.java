/*
 * Holds the settings for one SQLCipher database, opens it on a background task with a passphrase,
 * and keeps the open handle for data access. initSqliteAccessorWith must run before any open,
 * because openWithKey builds the open helper from the stored name and version, and the helper runs
 * the stored create schemas when the file is first created. openSqliteDatabaseWith starts a
 * SecureSqliteOpenTask, which calls back into openWithKey on a pool thread; that method opens the
 * database and then notifies the listener. When opening and when rekeying, a null or empty key is
 * replaced by the string resource named by keyResourceId.
 */
package com.tortalia.droid.storage.securedb;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.droid.storage.SqlFileParser;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISecureSqliteAccessor;
import com.tortalia.mobile.storage.ISqliteOpenListener;

import net.sqlcipher.database.SQLiteDatabase;

public class SecureSqliteConnector implements ISecureSqliteAccessor
{
	public SecureSqliteConnector(Context pContext, String pKeyResourceId)
	{
		context = pContext;
		keyResourceId = pKeyResourceId;
	}

	@Override
	public void initSqliteAccessorWith(String pCipherDbName, int pCipherDbVersion,
			IGenericList<String> pCreateSchemas, IGenericList<String> pUpgradeSchemas,
			ISqliteOpenListener pCallback)
	{
		dbName = pCipherDbName;
		version = pCipherDbVersion;
		createSchemas = pCreateSchemas;
		upgradeSchemas = pUpgradeSchemas;
		openListener = pCallback;
	}

	@Override
	public boolean isCorrupted()
	{
		// Counts as corrupted when any setting from initSqliteAccessorWith is missing or the
		// version is 0, for example before that method has run.
		if (dbName == null || version == 0 || createSchemas == null || upgradeSchemas == null)
			return true;

		return false;
	}

	@Override
	public String getSecretKey()
	{
		return secretKey;
	}

	public SQLiteDatabase getSQLiteDatabase()
	{
		return database;
	}

	@Override
	public boolean isSecure()
	{
		return true;
	}

	@Override
	public boolean isOpening()
	{
		return false;
	}

	@Override
	public ISqliteOpenListener getCallback()
	{
		return openListener;
	}

	@Override
	public void setCallback(ISqliteOpenListener pCallback)
	{
		openListener = pCallback;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void openSqliteDatabaseWith(final String pDatabaseKey)
	{
		// A new task starts only if there is none yet, the last one was cancelled, or it has
		// finished; a call while a task is pending or running does nothing, and its key is not
		// used.
		if (openTask == null || openTask.isCancelled()
				|| openTask.getStatus().equals(AsyncTask.Status.FINISHED))
		{
			openTask = new SecureSqliteOpenTask(this);

			// executeOnExecutor needs API 11, hence the TargetApi annotation; the pool executor
			// lets the open run alongside other AsyncTasks instead of queuing on the serial
			// default executor.
			openTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] { pDatabaseKey });
		}
	}

	@Override
	public void openSqliteDatabaseSynchronously(String pDatabaseKey)
	{
	}

	/**
	 * Runs on the open task's thread. The helper is created once and reused, so later opens keep
	 * the name and version from the first one. The listener must be set, and it is called on this
	 * background thread.
	 */
	final void openWithKey(String pDatabaseKey)
	{
		secretKey = pDatabaseKey;
		if (pDatabaseKey == null || pDatabaseKey.equals(""))
		{
			pDatabaseKey = MobilePlatformFactoryLocator.getMobilePlatformFactory()
					.getResourceProvider().getString(keyResourceId);
		}

		if (openHelper == null)
		{
			openHelper = new SecureSqliteOpenHelper(this, context, dbName, version);
		}
		// SQLCipher's getWritableDatabase takes the passphrase; on a new file the helper's
		// onCreate runs executeCreateSchemas before this returns.
		database = openHelper.getWritableDatabase(pDatabaseKey);

		openListener.onSQLiteDatabaseOpen(this);
	}

	@Override
	public void updateSecretKey(String pDatabaseKey)
	{
		// Rekeying needs an open database; otherwise the call prints a line and returns with
		// secretKey unchanged.
		if (database == null)
		{
			System.out.println("debug: UpdateSecretKey: failed");
			return;
		}

		// As in openWithKey, the key is stored as passed, not the resource fallback below.
		String lPassedKey = pDatabaseKey;
		if (pDatabaseKey == null || pDatabaseKey.equals(""))
		{
			pDatabaseKey = MobilePlatformFactoryLocator.getMobilePlatformFactory()
					.getResourceProvider().getString(keyResourceId);
		}

		System.out.println("debug: UpdateSecretKey");

		// Quotes are doubled so the key stays a single SQL string literal
		String lQuery = "PRAGMA rekey = '" + String.valueOf(pDatabaseKey).replace("'", "''") + "'";
		database.execSQL(lQuery);
		secretKey = lPassedKey;
	}

	@Override
	public boolean isSqliteDatabaseOpen()
	{
		return (database != null && database.isOpen());
	}

	@Override
	public void closeSqliteDatabase()
	{
		if (database != null)
			database.close();
	}

	@Override
	public void upgradeTableSchema(int oldVersion, int newVersion,
			IGenericList<String> newCreateSchemas)
	{
		SQLiteDatabase lDatabase = getSQLiteDatabase();

		// Runs new create schemas first, then the upgrade schemas, then the create schemas stored
		// at init; upgradeSchemas must be non-null at this point.
		if (newCreateSchemas != null && newCreateSchemas.size() > 0)
			for (String lSchema : newCreateSchemas)
				SqlFileParser.executeSchema(lDatabase, lSchema, context);

		for (String lSchema : upgradeSchemas)
			SqlFileParser.executeSchema(lDatabase, lSchema, context);

		// Run the create schemas
		executeCreateSchemas(lDatabase);
	}

	@Override
	public void openSqliteDatabase() throws VanilaException
	{
		// Only the overloads that take a key can open the database; this one and the next always
		// throw.
		throw new VanilaException(
				"IllegalAccessException : Please use openSqliteDatabase(secretKey)");
	}

	@Override
	public void openSqliteDatabaseSynchronously() throws VanilaException
	{
		throw new VanilaException(
				"IllegalAccessException : Please use openSqliteDatabaseSynchronously(secretKey)");
	}

	/**
	 * Called by the helper's onCreate for a new file and at the end of upgradeTableSchema;
	 * createSchemas must already be set.
	 */
	final void executeCreateSchemas(SQLiteDatabase pDatabase)
	{
		for (String lSchema : createSchemas)
			SqlFileParser.executeSchema(pDatabase, lSchema, context);
	}

	private Context context;
	private SecureSqliteOpenHelper openHelper;
	private SecureSqliteOpenTask openTask;
	private SQLiteDatabase database;
	private String dbName;
	private int version;
	private IGenericList<String> createSchemas;
	private IGenericList<String> upgradeSchemas;
	private ISqliteOpenListener openListener;
	private String keyResourceId;
	/**
	 * Last key passed to openWithKey or updateSecretKey, which can be null or empty even when the
	 * database is actually using the resource key.
	 */
	private String secretKey;

	@Override
	public int getMigratedFromVersionNumber()
	{
		return 0;
	}

	@Override
	public String stringify()
	{
		return null;
	}

	@Override
	public String getClassName()
	{
		return this.getClass().getName();
	}
}
