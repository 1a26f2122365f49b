/*
 * Holds sync bookkeeping for an entity at an endpoint: the last synced item and time, and the
 * from/to window of a sync, with each time a long that defaults to 0.
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.io.DataObject;

public class SyncStatsDTO extends DataObject {
	public static final String TAG = "SyncStatsDTO";
	public static final String CLASS_NAME = SyncStatsDTO.class.getName();
	private static final long serialVersionUID = 1L;

	public String endPoint;
	public String statUuid;
	public String entityUuid;
	public String lastSyncedItemUuid;
	public long lastSyncDateTime;
	public long syncFromDateTime;
	public long syncToDateTime;

	//crud operation -U/D/A
	public String CRUDOperation = "U";

	public SyncStatsDTO() {
	}
}
