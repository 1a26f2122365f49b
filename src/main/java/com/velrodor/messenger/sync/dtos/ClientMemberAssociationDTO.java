/*
 * Holds a client uuid and two string lists, managed_by_uuid_list and manageable_uuid_list, with a
 * CRUD marker that starts as update; it defines no behavior of its own.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

public class ClientMemberAssociationDTO extends DataObject {
	
	private static final String TAG = ClientMemberAssociationDTO.class.getSimpleName();
	public static final String CLASS_NAME = ClientMemberAssociationDTO.class.getName();
	private static final long serialVersionUID=1L;
	
	public String client_uuid;	
	public IGenericList<String> managed_by_uuid_list;	
	public IGenericList<String> manageable_uuid_list;

	// U:update, D:deleted	
	public String CRUDOperation	= "U";
}
