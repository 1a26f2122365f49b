/*
 * Fills in and records sync time windows for each entity, using locally stored sync stats keyed by
 * entity UUID and endpoint. The local pass copies stored times into each entity according to its
 * sync mode. The remote pass, given a cut-off time, writes the times back in one transaction and
 * creates records for entities that have none yet. Both passes return early when the entity list
 * is null or empty or no stats DAO is available.
 */
package com.tortalia.droid.sync;

import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.storage.ISyncStatsDAO;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.SyncGateway;
import com.tortalia.mobile.sync.dtos.SyncEntitiesDTO;
import com.tortalia.mobile.sync.dtos.SyncEntityDTO;
import com.tortalia.mobile.sync.dtos.SyncStatsDTO;

public class EntitySyncGateway extends SyncGateway
{
	public EntitySyncGateway(INetRequestQueue pRequestQueue, IPeriodicPollingPool pPollingPool)
	{
		super(pRequestQueue, pPollingPool);
	}

	@Override
	protected void updateSyncTimingsFromLocal(final SyncEntitiesDTO pSyncEnv,
			final String pEndPoint)
	{
		ISyncStatsDAO lSyncStatsDAO = MobilePlatformFactoryLocator.getMobilePlatformFactory()
				.getDAOFactory().getSyncStatsDAO();

		if (pSyncEnv.entity_list == null || pSyncEnv.entity_list.size() == 0 || lSyncStatsDAO == null)
			return;

		for (SyncEntityDTO lSyncEntity : pSyncEnv.entity_list)
		{
			SyncStatsDTO lSyncStatsDTO = lSyncStatsDAO.getRecordByEntityUuid(
					lSyncEntity.entity_uuid, pEndPoint);

			// With no stored record, only last_synced_datetime is reset to 0; the mode-specific
			// times stay as they came.
			if (lSyncStatsDTO == null)
			{
				// continue
				lSyncEntity.last_synced_datetime = 0;
				continue;
			}

			// Inbound copies the stored from-time as the window start, outbound copies that same
			// stored from-time as the window end, and any other mode gets only the last sync time.
			switch (lSyncEntity.sync_mode)
			{
			case SyncEntityDTO.SYNC_MODE_IN_BOUND:
				lSyncEntity.sync_from_datetime = lSyncStatsDTO.syncFromDateTime;
				break;
			case SyncEntityDTO.SYNC_MODE_OUT_BOUND:
				lSyncEntity.sync_to_datetime = lSyncStatsDTO.syncFromDateTime;
				break;
			case SyncEntityDTO.SYNC_MODE_BOUNDED:
				// A bounded window ends at the stored from-time, or at now when that is 0, and
				// starts bound_interval earlier; for example, a stored 10000 and an interval of
				// 3000 give 7000 to 10000.
				if (lSyncStatsDTO.syncFromDateTime == 0)
				{
					lSyncEntity.sync_to_datetime = System.currentTimeMillis();
				}
				else
				{
					lSyncEntity.sync_to_datetime = lSyncStatsDTO.syncFromDateTime;
				}
				lSyncEntity.sync_from_datetime = lSyncEntity.sync_to_datetime
						- lSyncEntity.bound_interval;
				break;
			default:
				lSyncEntity.last_synced_datetime = lSyncStatsDTO.lastSyncDateTime;
				break;
			}

		}
	}

	@Override
	protected void updateSyncTimingsFromRemote(final SyncEntitiesDTO pSyncEnv,
			final String pEndPoint, final long pTimeUntil)
	{
		ISyncStatsDAO lSyncStatsDAO = MobilePlatformFactoryLocator.getMobilePlatformFactory()
				.getDAOFactory().getSyncStatsDAO();

		if (pSyncEnv.entity_list == null || pSyncEnv.entity_list.size() == 0 || lSyncStatsDAO == null)
			return;

		lSyncStatsDAO.startTransaction();

		for (SyncEntityDTO lSyncEntity : pSyncEnv.entity_list)
		{
			// Every entity's last sync time becomes pTimeUntil, and its record stores the entity's
			// current from-time with pTimeUntil as the to-time.
			lSyncEntity.last_synced_datetime = pTimeUntil;
			SyncStatsDTO lSyncStatsDTO = lSyncStatsDAO.getRecordByEntityUuid(lSyncEntity.entity_uuid,
					pEndPoint);

			if (lSyncStatsDTO == null)
			{
				// A new record gets a random UUID plus the endpoint and entity UUID it is looked
				// up by; updateRecord is then used for both new and existing records.
				lSyncStatsDTO = new SyncStatsDTO();
				lSyncStatsDTO.endPoint = pEndPoint;
				lSyncStatsDTO.statUuid = MobilePlatformFactoryLocator.getMobilePlatformFactory()
						.getUUIDGenerator().getRandomUUID();
				lSyncStatsDTO.entityUuid = lSyncEntity.entity_uuid;
			}

			lSyncStatsDTO.lastSyncDateTime = lSyncEntity.last_synced_datetime;
			lSyncStatsDTO.syncFromDateTime = lSyncEntity.sync_from_datetime;
			lSyncStatsDTO.syncToDateTime = pTimeUntil;
			lSyncStatsDAO.updateRecord(lSyncStatsDTO);

		}
		// A single commit after the loop writes the records for the whole list together.
		lSyncStatsDAO.commitTransaction();
	}
}
