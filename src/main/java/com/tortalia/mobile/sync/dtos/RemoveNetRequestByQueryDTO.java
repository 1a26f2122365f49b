/*
 * Holds the criteria for removing network requests by query: request type, contained object id and
 * CRUD operation, plus two on-complete flags; the constructor sets only queryUuid.
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.io.DataObject;

public class RemoveNetRequestByQueryDTO extends DataObject {

	private static final long serialVersionUID = 1L;
	public static final String CLASS_NAME = RemoveNetRequestByQueryDTO.class.getName();
	public String queryUuid;
	public String byNetRequestType;
	public String byContainedObjectUuid;
	public char byCrudOperation;
	public boolean onCompletePauseQs;
	public boolean onCompletePauseSyncQ;

	public RemoveNetRequestByQueryDTO(String queryUuid) {
		this.queryUuid = queryUuid;
	}

}
