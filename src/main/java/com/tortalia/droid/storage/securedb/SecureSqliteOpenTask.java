/*
 * AsyncTask that opens the connector's database off the main thread, taking the key as the first
 * element of its argument array.
 */
package com.tortalia.droid.storage.securedb;

import android.os.AsyncTask;

final class SecureSqliteOpenTask extends AsyncTask
{
	public SecureSqliteOpenTask(SecureSqliteConnector pConnector)
	{
		connector = pConnector;
	}

	@Override
	protected final Object doInBackground(final Object[] pString)
	{
		// The varargs array must be created as a String[], as openSqliteDatabaseWith does; an
		// Object[] throws ClassCastException here, and an empty array fails on the next index.
		String[] lString = (String[]) pString;
		Thread.currentThread().setName("SecureSqliteDatabaseLoader");
		connector.openWithKey(lString[0]);
		return null;
	}

	@Override
	protected final void onPostExecute(final Object result)
	{
		super.onPostExecute(result);
	}

	private SecureSqliteConnector connector;
}
