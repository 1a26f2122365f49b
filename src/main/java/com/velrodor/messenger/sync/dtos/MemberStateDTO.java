package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

/**
 * Sync record of one member's state for one domain. CRUDOperation defaults to "U" unless the
 * sender sets it.
 */
public class MemberStateDTO extends DataObject {

	private static final long serialVersionUID = 1L;
	public static final String TAG = "MemberStateDTO";
	public static final String CLASS_NAME = MemberStateDTO.class.getName();
	
	public String CRUDOperation = "U";
	public String member_uuid;
	
	/**
	 * These codes are stored in member_state and compared as plain ints. resolveMemberState maps
	 * them back to names by listing each one, so a new constant needs a case there as well.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_AWAITING_ON_SENT = 1;
	public static final int STATE_AWAITING_ON_RECEIVE = 2;
	public static final int STATE_AWAITING_FOR_REVERSE_ACK = 3;
	
	/**
	 * Only required for current user
	 */
	public static final int STATE_SUBSCRIBED = 4;//at other member
	/**
	 * Only required for current user
	 */
	public static final int STATE_UNSUBSCRIBED = 5;//at other member
	public static final int STATE_BLOCKED = 6;
	public static final int STATE_UNBLOCKED = 7;
	
	public static final int STATE_DELETED = 8;
	
	public static final int STATE_ONBOARDED = 9;
		
	public static final int STATE_ONLINE = 10;

	/**
	 * Add {@link #receiver_domain_types_at_sender} if it is required to filter out.
	 * This means that at sender end, the (contact_domain)receiver_domain has been set
	 * as one of the topic_type available. This state is also used at receiver end, in this
	 * case the {@link #domain_topic_uuid} and {@link #domain_topic_path} refers to the sender_domains
	 * 
	 * these check points are used to determine the current domain ONLINE state
	 */
	public int member_state;
	
	/**
	 * This is the domain to which this state applies, a.k.a the sender domain. This is not the receiver domain to which this state 
	 * has been sent  
	 */
	public int domain_topic_type;
	public String domain_topic_path;
	public String domain_topic_uuid;
	
	/**
	 * UUID which set this member state
	 */
	public String from_uuid;
	
	public long state_datetime;
	
	public String user_uuid;

	/**
	 * SPECIAL: This member_state should be used by other ways
	 */
	public boolean stateAck;
	
	/**
	 * SPECIAL: Filter ONLINE members at sender end.
	 */
	public IGenericList<Integer> receiver_domain_types_at_sender;
	
	/**
	 * Use as a single state Map, this is actually a map of receiver domain specific states at sender end 
	 */
	public IGenericList<MemberStateDTO> receiver_domain_states_at_sender;
	

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		MemberStateDTO that = (MemberStateDTO) o;

		// Equality uses only member_state, domain_topic_type and member_uuid. Timestamps, topic
		// path, topic uuid and from_uuid are ignored, so a later record of the same state compares
		// equal to an earlier one.
		if (member_state != that.member_state)
			return false;
		if (domain_topic_type != that.domain_topic_type)
			return false;
		return member_uuid != null ? member_uuid.equals(that.member_uuid)
				: that.member_uuid == null;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal states hash alike. A null member_uuid
		// counts as 0. A field added to equals must be added here too.
		int result = member_uuid != null ? member_uuid.hashCode() : 0;
		result = 31 * result + member_state;
		result = 31 * result + domain_topic_type;
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "MemberStateDTO{" + "CRUDOperation='" + CRUDOperation + '\''
				+ ", member_uuid='" + member_uuid + '\'' + ", member_state="
				+ member_state + ", domain_topic_type=" + domain_topic_type
				+ ", domain_topic_path='" + domain_topic_path + '\''
				+ ", domain_topic_uuid='" + domain_topic_uuid + '\''
				+ ", from_uuid='" + from_uuid + '\'' + ", state_datetime="
				+ state_datetime + ", user_uuid='" + user_uuid + '\'' + '}';
	}

	public String toShortString() {
		// Short form for logs. The state appears by its constant name, or as the text "null" when
		// resolveMemberState has no case for it.
		return "[" + "member_state=" + resolveMemberState(member_state)
				+ ", domain_topic_type=" + domain_topic_type + ']';
	}


	/**
	 * Returns the constant name of the given state, or null for states without a label.
	 */
	public static String resolveMemberState(int member_state) {
	    // Stays null when no case below matches the given value.
	    String memberState = null;

	    switch (member_state) {
		    case STATE_NONE: {
        		memberState = "STATE_NONE";
        		break;
		    }
		    
		    case STATE_AWAITING_ON_SENT: {
        		memberState = "STATE_AWAITING_ON_SENT";
        		break;
		    }
		    
		    case STATE_AWAITING_ON_RECEIVE: {
        		memberState = "STATE_AWAITING_ON_RECEIVE";
        		break;
		    }
		    
		    case STATE_AWAITING_FOR_REVERSE_ACK: {
        		memberState = "STATE_AWAITING_FOR_REVERSE_ACK";
        		break;
		    }
		    
		    case STATE_SUBSCRIBED: {
        		memberState = "STATE_SUBSCRIBED";
        		break;
		    }
		    
		    case STATE_UNSUBSCRIBED: {
        		memberState = "STATE_UNSUBSCRIBED";
        		break;
		    }
		    
		    case STATE_BLOCKED: {
        		memberState = "STATE_BLOCKED";
        		break;
		    }
		    
		    case STATE_UNBLOCKED: {
        		memberState = "STATE_UNBLOCKED";
        		break;
		    }
		    
		    case STATE_DELETED: {
        		memberState = "STATE_DELETED";
        		break;
		    }
		    
		    case STATE_ONBOARDED: {
        		memberState = "STATE_ONBOARDED";
        		break;
		    }
		    
		    case STATE_ONLINE: {
        		memberState = "STATE_ONLINE";
        		break;
		    }
		    
	    }
	    
	    return memberState;
    }
}
