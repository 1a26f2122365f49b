package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

/**
 * Sync payload of members. member_list carries full MemberDTO records, while no_record_list
 * carries plain strings only.
 */
public class MemberVerifiedListSyncInDTO extends DataObject {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "MemberVerifiedListSyncInDTO";
	public static final String CLASS_NAME = MemberVerifiedListSyncInDTO.class.getName();
	
	public String CRUDOperation = "U";
	/**
	 * Can be used at Client end for last sync datetime at Server end
	 */
	public long last_synced_datetime;
	public IGenericList<MemberDTO> member_list;
	public IGenericList<String> no_record_list;

}
