/*
 * Holds a list of entities to sync together with a last-synced time, and finds an entity in that
 * list by its uuid.
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

public class SyncEntitiesDTO extends DataObject
{
	public static final String TAG = "SyncEntitiesDTO";
	public static final String CLASS_NAME = SyncEntitiesDTO.class.getName();
	private static final long serialVersionUID = 1L;	

	public IGenericList<SyncEntityDTO> entity_list;
	public long last_synced_datetime; 
	public String CRUDOperation = "U";
	/**
	 * Marked transient, so default Java serialization skips it and it reads back as 0.
	 */
	public transient long polling_interval	 ;

	/**
	 * Scans the list in order and returns the first entity whose entity_uuid equals the argument;
	 * a null or empty list, or no match, returns null.
	 */
	public SyncEntityDTO getSyncEntityDTO(String entityUuid)
	{
		SyncEntityDTO syncEntityDTO = null;
		if(entity_list != null && entity_list.size() > 0)
		{
			for(SyncEntityDTO e : entity_list)
			{
				if(e.entity_uuid.equals(entityUuid))
				{
					return e;
				}
			}
		}

		return syncEntityDTO;
	}
}
