/*
 * Holds two string lists, one of member uuids and one of E.164 phone numbers, with a CRUD marker
 * that starts as update; it defines no behavior.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

public class MemberCheckListDTO  extends DataObject{
	private static final String TAG = MemberCheckListDTO.class.getSimpleName();
	public static final String CLASS_NAME = MemberCheckListDTO.class.getName();	
	private static final long serialVersionUID=1L;	
	
	public IGenericList<String> member_uuid_list; 	
	public IGenericList<String>  e164_phone_number_list;
	
	// U:update, D:deleted
	public String CRUDOperation	= "U";	
}
