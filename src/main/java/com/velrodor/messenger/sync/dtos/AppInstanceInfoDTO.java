/*
 * Plain data holder for an app instance: its uuid, auth token and previous user uuid, with a CRUD
 * marker that starts as update.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.io.DataObject;

public class AppInstanceInfoDTO extends DataObject {
	
	private static final String TAG = AppInstanceInfoDTO.class.getSimpleName();
	public static final String CLASS_NAME = AppInstanceInfoDTO.class.getName();
	private static final long serialVersionUID=1L;
	
	public String instanceUuid; 
	public String authToken;
	public String prevUserUuid;
	
	// U:update, D:deleted
	public String CRUDOperation	= "U";
}
