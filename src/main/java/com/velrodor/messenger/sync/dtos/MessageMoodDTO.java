/*
 * Records one member's mood on a message, with MOOD_LIKE the only mood defined; equals and
 * hashCode use just member_uuid and mood, so CRUDOperation plays no part in matching.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.io.DataObject;

/**
 * Dedicating only for Message Like right now
 */
public class MessageMoodDTO extends DataObject {

	private static final long serialVersionUID = 1L;
	public static final String CLASS_NAME = MessageMoodDTO.class.getName();
	
	public static final int MOOD_LIKE = 1;
	
	public String CRUDOperation = "U";

	public String member_uuid;
	public int mood;

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		MessageMoodDTO that = (MessageMoodDTO) o;

		if (mood != that.mood)
			return false;
		// A null member_uuid matches only another null member_uuid.
		return member_uuid != null ? member_uuid.equals(that.member_uuid) : that.member_uuid == null;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		int result = (member_uuid != null ? member_uuid.hashCode() : 0);
		// Example: member_uuid null and mood 1 gives 31 * 0 + 1 = 1.
		result = 31 * result + mood;
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "MessageMoodDTO{" + "member_uuid='" + member_uuid + '\''
				+ ", mood=" + mood + '}';
	}
}
