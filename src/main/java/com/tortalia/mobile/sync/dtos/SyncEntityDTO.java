/*
 * Describes one entity to sync: its id or list of ids, type, URL, last synced point, a time window
 * and a page limit. equals and hashCode both use the same eight fields: CRUDOperation,
 * entity_uuid_list, entity_uuid, entity_type, url and the three timestamps. toString prints
 * exactly those eight. last_synced_item_uuid, bound_interval, sync_mode and limit play no part, so
 * two entities that differ only there compare equal.
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

public class SyncEntityDTO extends DataObject
{
	
	public static final String CLASS_NAME = SyncEntityDTO.class.getName();
	private static final String TAG = "SyncEntityDTO";
	private static final long serialVersionUID = 1L;
	
	/**
	 * Allowed values for sync_mode; a new instance has sync_mode 0, which is SYNC_MODE_NO_BOUNDS.
	 */
	public static final int SYNC_MODE_NO_BOUNDS = 0;
	public static final int SYNC_MODE_IN_BOUND = 1;
	public static final int SYNC_MODE_OUT_BOUND = 2;
	public static final int SYNC_MODE_BOUNDED = 3;
	
	public String entity_uuid;	
	public IGenericList<String> entity_uuid_list;
	public String entity_type;
	public String url;
	public long last_synced_datetime;
	public String last_synced_item_uuid;
	public String CRUDOperation = "U"; // update by default
	
	// one week in milliseconds
	public long bound_interval = 7L * 24L * 60L * 60L * 1000L;
	public long sync_from_datetime;
	public long sync_to_datetime;
	
	public int sync_mode;
	public int limit = 250;

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final SyncEntityDTO that = (SyncEntityDTO) o;

		if (last_synced_datetime != that.last_synced_datetime) return false;
		if (sync_from_datetime != that.sync_from_datetime) return false;
		if (sync_to_datetime != that.sync_to_datetime) return false;
		// Null-safe comparison: two nulls count as equal, and one null against a value counts as
		// different.
		if (CRUDOperation != null ? !CRUDOperation.equals(that.CRUDOperation) : that.CRUDOperation != null)
			return false;
		if (entity_uuid_list != null ? !entity_uuid_list.equals(that.entity_uuid_list) : that.entity_uuid_list != null)
			return false;
		if (entity_uuid != null ? !entity_uuid.equals(that.entity_uuid) : that.entity_uuid != null)
			return false;
		if (entity_type != null ? !entity_type.equals(that.entity_type) : that.entity_type != null) return false;
		return url != null ? url.equals(that.url) : that.url == null;
	}

	@Override
	public int hashCode()
	{
		int result = CRUDOperation != null ? CRUDOperation.hashCode() : 0;
		result = 31 * result + (entity_uuid_list != null ? entity_uuid_list.hashCode() : 0);
		result = 31 * result + (entity_uuid != null ? entity_uuid.hashCode() : 0);
		result = 31 * result + (entity_type != null ? entity_type.hashCode() : 0);
		result = 31 * result + (url != null ? url.hashCode() : 0);
		// Folds each 64-bit timestamp into 32 bits by XOR of its high and low halves, as
		// Long.hashCode does; for example 2^32 + 1 folds to 0.
		result = 31 * result + (int) (last_synced_datetime ^ (last_synced_datetime >>> 32));
		result = 31 * result + (int) (sync_from_datetime ^ (sync_from_datetime >>> 32));
		result = 31 * result + (int) (sync_to_datetime ^ (sync_to_datetime >>> 32));
		return result;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder("SyncEntityDTO{");
		sb.append("CRUDOperation='").append(CRUDOperation).append('\'');
		sb.append(", entity_uuid_list=").append(entity_uuid_list);
		sb.append(", entity_uuid='").append(entity_uuid).append('\'');
		sb.append(", entity_type='").append(entity_type).append('\'');
		sb.append(", url='").append(url).append('\'');
		sb.append(", last_synced_datetime=").append(last_synced_datetime);
		sb.append(", sync_from_datetime=").append(sync_from_datetime);
		sb.append(", sync_to_datetime=").append(sync_to_datetime);
		sb.append('}');
		return sb.toString();
	}
}
