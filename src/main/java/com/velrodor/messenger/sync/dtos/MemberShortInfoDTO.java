/*
 * Holds a member's details within one topic: uuid, association key, display name in the topic,
 * topic uuid, a member type from the constants 1 to 4, and an access value. equals and hashCode
 * use only member_uuid, so entries for the same member in different topics compare equal and share
 * a hash. Deserialization rebuilds tagList afterwards.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MemberShortInfoDTO extends DataObject {
	public static final String CLASS_NAME = MemberShortInfoDTO.class.getName();
	private static final long serialVersionUID=1L;

	//**** Member types
	public static final int MEMBER_TYPE_GUARDIAN = 1;
	public static final int MEMBER_TYPE_STAFF = 2;
	public static final int MEMBER_TYPE_ADMIN = 3;
	public static final int MEMBER_TYPE_FALCON = 4;

	public String member_uuid;
	public String global_member_association_key;
	public String member_display_name_in_topic;
	public String topic_uuid;
	public int member_type;
	public int member_acl;

	public String CRUDOperation	= "U";

	@Override public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		MemberShortInfoDTO that = (MemberShortInfoDTO) o;

		// A null uuid equals only another null uuid; a non-null one goes through String.equals,
		// which returns false for null.
		if (member_uuid != null) return member_uuid.equals(that.member_uuid);
		return that.member_uuid == null;

	}

	@Override public int hashCode() {
		int result = (member_uuid != null) ? member_uuid.hashCode() : 0;
		return result;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// tagList gets a new list from the platform factory after the default fields are read, so
		// no two deserialized objects share one.
		tagList = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
	}
}
