/*
 * Callback handed the ISyncAdapter once it has loaded.
 */
package com.tortalia.mobile.sync;

public interface ISyncAdapterLoadCallback {
	
	public void onSyncAdapterLoaded(ISyncAdapter syncAdapter);
}
