/*
 * Represents a member with persisted profile fields, privacy bits, state lists and a profile image
 * attachment, plus transient UI flags. equals prefers member_uuid and falls back to matching
 * mobile numbers, while hashCode uses the uuid only. compareTo orders members by display name,
 * using the mobile number in place of a missing name.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MemberDTO extends DataObject implements ICloneableObject, Comparable<MemberDTO>{
	
	public static final String CLASS_NAME = MemberDTO.class.getName();

	private static final long serialVersionUID=1L;	
	
	// Privacy flags
	public static final int PRIVACY_SHOW_IMAGE_TO_NONE = 0;
	public static final int PRIVACY_SHOW_IMAGE_TO_SELF = 1;
	public static final int PRIVACY_SHOW_IMAGE_TO_CONTACTS_ONLY = 2;
	public static final int PRIVACY_SHOW_IMAGE_TO_EVERY_ONE = 4;

	public static final int PRIVACY_SHOW_NAME_TO_CONTACTS_ONLY = 8;
	public static final int PRIVACY_SHOW_NAME_TO_EVERY_ONE = 16;

	//********* persisted
	public String member_uuid;

	public String member_display_name;
	public String member_status_message;
    public String member_type_label;
	public String member_email;
	public String member_mobile; // E164 format
    // Named property to carry additional information of member
    public DataObject taggedObject;
	public IGenericList<MemberStateDTO> member_state_list;

	// ATTACHMENT:
	//*** profile image (Message image is NOT a member's profile image)
	public AttachmentDTO member_image_attachment;
    public String CRUDOperation	= "U";
    public IGenericList<Integer> follower_restricted_states;
    public IGenericList<Integer> following_restricted_states;

	public byte[] member_image_thumb;

	public int privacy_flags;
	public int associations; //***** internal bitwise info

	public String native_id;
	public String native_lookup_key;

	//*************** Volatile / Transient
	public transient int currentColor;
	public transient boolean isSelected;
	public transient boolean isExpanded;
	public long created_at = 1518618461000L;

	/**
	 * Copies into a new member, and the image attachment goes through its own deepClone.
	 * member_state_list and the member_image_thumb array are shared with the original.
	 * member_type_label, taggedObject, the restricted-state lists, associations and the CRUD
	 * marker are not copied.
	 */
	public MemberDTO deepClone() {
		MemberDTO sharedObj = new MemberDTO();
		sharedObj.member_uuid = this.member_uuid;
		sharedObj.member_display_name = this.member_display_name;
		sharedObj.member_status_message = this.member_status_message;
		sharedObj.member_email = this.member_email;
		sharedObj.member_mobile = this.member_mobile;
        sharedObj.member_image_attachment = member_image_attachment != null ? member_image_attachment.deepClone() : null;
		sharedObj.member_state_list = this.member_state_list; // no clone code here
		sharedObj.member_image_thumb = this.member_image_thumb;
		sharedObj.privacy_flags = this.privacy_flags;
        sharedObj.native_id = this.native_id;
        sharedObj.native_lookup_key = this.native_lookup_key;
		sharedObj.currentColor = this.currentColor;
		sharedObj.isSelected = this.isSelected;
		sharedObj.isExpanded = this.isExpanded;
		sharedObj.created_at = this.created_at;
		return sharedObj;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		MemberDTO memberDTO = (MemberDTO) o;

		// The uuid decides only when both sides have one; otherwise equality falls through to the
		// mobile numbers, even if one side has a uuid.
		if (member_uuid != null && memberDTO.member_uuid != null) {
			return member_uuid.equals(memberDTO.member_uuid);
		}

		// mobile numbers match if one contains the other
		if (member_mobile != null) {
			// Containment in either direction counts, so "12345" and "+9912345" are equal; if this
			// side has no mobile, only a member without one matches.
			return memberDTO.member_mobile != null && (member_mobile.contains(memberDTO.member_mobile) ||
					(memberDTO.member_mobile.contains(member_mobile)));
		}

		return memberDTO.member_mobile == null;

	}

	@Override public int hashCode() {
		// Only the uuid, which alone decides equals when both sides have one; null maps to 0.
		return member_uuid != null ? member_uuid.hashCode() : 0;
	}

	@Override public int compareTo(MemberDTO membr){

		// Comparison is case-insensitive throughout: with names "bob" and "Alice" the result is
		// positive, so Alice sorts first.
		if (this.member_display_name != null && membr.member_display_name != null)
			return this.member_display_name.compareToIgnoreCase(membr.member_display_name);

		// When only this side has a name, it returns 1 against a member with no mobile; otherwise
		// this name is compared with the other member's mobile.
		if (this.member_display_name != null)
			return membr.member_mobile == null ? 1 : this.member_display_name.compareToIgnoreCase(membr.member_mobile);

		if (membr.member_display_name != null)
			return this.member_mobile == null ? -1 : this.member_mobile.compareToIgnoreCase(membr.member_display_name);

		if (this.member_mobile == null || membr.member_mobile == null)
			return (this.member_mobile == null ? 0 : 1) - (membr.member_mobile == null ? 0 : 1);

		return this.member_mobile.compareToIgnoreCase(membr.member_mobile);

	}

	@Override public String toString() {
		if (member_display_name != null) return member_display_name;
		return member_mobile;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Gives each deserialized member a new tagList from the platform factory once the default
		// fields are read.
		tagList = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
	}
}
