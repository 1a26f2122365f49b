/*
 * Data-access contract for sync-statistics records. It creates, reads, updates and deletes
 * SyncStatsDTO entries by id, entity uuid or end point, and inherits start and commit of a
 * transaction.
 */
package com.tortalia.mobile.storage;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.sync.dtos.SyncStatsDTO;

public interface ISyncStatsDAO extends ITransactionHandler{

	boolean deleteSyncStatsById(String id);

	IGenericList<SyncStatsDTO> getAllRecords();

	int getRecordSize();

	boolean deleteSyncStatsByIdAndPublish(String id, boolean publish);

	int createRecord(SyncStatsDTO po);

	SyncStatsDTO getRecord(String Id);

	int updateRecord(SyncStatsDTO po);

	boolean deleteAll();

	SyncStatsDTO getRecordByEntityUuid(String tableName,
			String entity_uuid);

	boolean deleteSyncStatsByEndPoint(String module);

}
