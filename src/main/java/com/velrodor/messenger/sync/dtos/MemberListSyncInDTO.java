/*
 * Carries a list of MemberDTO objects with a last_synced_datetime long and a CRUD marker that
 * starts as update; it adds no behavior.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

public class MemberListSyncInDTO extends DataObject{
	private static final String TAG = MemberListSyncInDTO.class.getSimpleName();
	public static final String CLASS_NAME = MemberListSyncInDTO.class.getName();
	private static final long serialVersionUID=1L;	

	public IGenericList<MemberDTO> member_list;
	public long last_synced_datetime;

	// U:update, D:deleted
	public String CRUDOperation	= "U";
}
