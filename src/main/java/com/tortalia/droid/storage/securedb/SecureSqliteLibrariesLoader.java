/*
 * Background task that loads the SQLCipher native libraries, then builds a fresh connector from
 * the settings passed in and installs it in the platform factory. The connector is only configured
 * here, not opened, so a caller still has to open it with a key.
 */
package com.tortalia.droid.storage.securedb;

import android.content.Context;
import android.os.AsyncTask;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.MobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISqliteOpenListener;

import net.sqlcipher.database.SQLiteDatabase;

public class SecureSqliteLibrariesLoader extends AsyncTask<Void, Void, Void>
{	
	public SecureSqliteLibrariesLoader(
			Context pContext,
			String pCipherDbName,
			int pCipherDbVersion,
			String pKeyResourceId,
			IGenericList<String> pCreateSchemas,
			IGenericList<String> pUpgradeSchemas,
			ISqliteOpenListener pCallback)
	{
		dbName = pCipherDbName;
		version = pCipherDbVersion;
		context = pContext;
		createSchemas = pCreateSchemas;
		upgradeSchemas = pUpgradeSchemas;
		keyResourceId = pKeyResourceId;
		openListener = pCallback;
	}

	@Override
	protected Void doInBackground(final Void... params)
	{
		Thread.currentThread().setName("SQLiteCipherLibrariesLoader");
		// loadLibs has to finish before any SQLCipher database call, so it runs first.
		SQLiteDatabase.loadLibs(context);
		//reset connector
		SecureSqliteConnector connector = new SecureSqliteConnector(context, keyResourceId);
		connector.initSqliteAccessorWith(dbName, version, createSchemas, upgradeSchemas, openListener);
		
		// The cast expects the located factory to be the Android MobilePlatformFactory; any other
		// implementation throws ClassCastException on this background thread.
		MobilePlatformFactory factory = (MobilePlatformFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory();
		
		// Each run replaces the factory's accessor with a new, unopened connector.
		factory.setSqliteAccessor(connector);
		
		return null;
	}

	private Context context;
	private String dbName;
	private int version;
	private IGenericList<String> createSchemas;
	private IGenericList<String> upgradeSchemas;
	private ISqliteOpenListener openListener;
	private String keyResourceId;
}
