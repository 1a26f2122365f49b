/*
 * Pairs a MemberDTO and an int member_state with a topic path and topic type, a silent flag and a
 * CRUD marker. resolvedTopicType and impactedTopicType are transient, so they are never
 * serialized.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.io.DataObject;

public class MemberAddRemoveDTO  extends DataObject{
	
	public static final String TAG = MemberAddRemoveDTO.class.getSimpleName();
	public static final String CLASS_NAME = MemberAddRemoveDTO.class.getName();
	private static final long serialVersionUID=1L;	
		
	public int domain_topic_type;
	public String topic_path;		
	
	public MemberDTO member; 
	public int member_state; 	
	
	public boolean isSilent;
		
	// runtime
	public transient int resolvedTopicType;
	public transient int impactedTopicType;
		
	// U:update, D:deleted
	public String CRUDOperation	= "U";
}
