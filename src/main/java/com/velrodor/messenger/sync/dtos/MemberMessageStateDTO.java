/*
 * Records one member's message state and the time it last changed. Identity rests on member_uuid
 * alone, so in a set or map two entries for the same member collide whatever their states, and two
 * null uuids count as equal.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.io.DataObject;

public class MemberMessageStateDTO extends DataObject {
	public static final String CLASS_NAME = MemberMessageStateDTO.class.getName();
	private static final long serialVersionUID=1L;

	public String member_uuid;
	public String member_name;
	public long message_state_time; // time of the last message_state change
	public int message_state;
	public String CRUDOperation	= "U";

	@Override public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		MemberMessageStateDTO that = (MemberMessageStateDTO) o;

		if (member_uuid != null) return member_uuid.equals(that.member_uuid);
		return that.member_uuid == null;

	}

	@Override public int hashCode() {
		int result = (member_uuid != null) ? member_uuid.hashCode() : 0;
		return result;
	}

	@Override public String toString() {
		// Leaves out member_name and the CRUD marker.
		return "MemberMessageStateDTO{" +
				"member_uuid='" + member_uuid + '\'' +
				", message_state=" + message_state +
				", message_state_time=" + message_state_time +
				'}';
	}
}
