/*
 * Bundles a list of MemberStateDTO records with the last-synced timestamp into one serializable
 * DataObject, with CRUDOperation defaulting to "U".
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

public class MemberStateListSyncIODTO extends DataObject {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "MemberStateListSyncIODTO";
	public static final String CLASS_NAME = MemberStateListSyncIODTO.class.getName();
	
	public String CRUDOperation = "U";
	public long last_synced_datetime;
	public IGenericList<MemberStateDTO> member_state_list;

}
