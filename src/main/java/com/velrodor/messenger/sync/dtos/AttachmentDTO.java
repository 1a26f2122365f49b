/*
 * Describes one file attached to an entity and tracks its upload or download through numbered sync
 * states. Persisted fields say what the file is, where it lives and which entity it belongs to.
 * Transient fields hold runtime transfer progress and selection, and are left out when the object
 * is serialized. equals and hashCode rest on the file's name, url, path, size and mime type, not
 * on its uuid. compareTo orders attachments newest first by effective_from_time, and deepClone
 * copies only the content, state and display fields.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AttachmentDTO extends DataObject implements ICloneableObject, Comparable<AttachmentDTO>{

	public static final String CLASS_NAME = AttachmentDTO.class.getName();
	private static final long serialVersionUID=1L;

	/**
	 * Values for sync_state, running from 0 (not yet synced) to 4 (synced), with 3 marking a
	 * failed attempt.
	 */
	public static final int SYNC_STATE_YET_TO_SYNC = 0;
	public static final int SYNC_STATE_SYNC_AWAITING = 1;
	public static final int SYNC_STATE_SYNCING = 2;
	public static final int SYNC_STATE_SYNC_FAILED = 3;
	public static final int SYNC_STATE_SYNCED = 4;

	/**
	 * Values for sync_type; 0, the default of a new object, matches neither.
	 */
	public static final int SYNC_TYPE_DOWNLOAD = 1;
	public static final int SYNC_TYPE_UPLOAD = 2;

	public String attachment_name;
    public String attachment_url;
    public String attachment_path;
    public long attachment_size;
    public String mime_type;
    public String thumbnail;
    public String caption;

	//state of the Attachment, this will be used by upload class keep the state in sync
	public int sync_state; // Use the constants SYNC_STATE_*
	public String third_party_sync_handle;

	//**** createdAt equiavlent of the attachment to which this is an attachment of
	public long effective_from_time;

	public long video_duration_time;

	public String human_readable_file_name; // This is Name of the File, or any other user friendly name of the attachment

	public int page_count;

	// U:update, D:deleted
	public String CRUDOperation	= "U";
	public transient boolean isSelected;

	//*****************
	public String entity_class;
	public String entity_uuid;
	// Unique ID of this object
	public String attachment_uuid;
	// incremental value in the list of attachment for a given entity
	public int attachment_index_in_entity;

	public int multipart_entity_index;

	//this will be used as runtime holder for reference
	public transient DataObject attachmentOfEntity;

	public boolean callByUserInteraction;

	// Sync type of the transfer, SYNC_TYPE_DOWNLOAD or SYNC_TYPE_UPLOAD
	public int sync_type;

	//********** Volatile
	public transient int loaded_with_sync_state;
	public transient long bytesTotal;
	public transient long bytesCurrent;
	public transient int retried_count;
	public transient boolean retrying;
	public transient boolean doNotAutoUpload;

    public boolean doNotResize;
	public boolean doNotCopy; // do not copy the file, use the original one

	/**
	 * Field-by-field copy into a new object. attachment_uuid, the entity fields, sync_type, the
	 * index fields, the transient progress counters and the resize and copy flags are not carried
	 * over and keep their defaults in the copy. Every copied value is a primitive or an immutable
	 * String, so the copy shares no mutable state with the original.
	 */
	public AttachmentDTO deepClone() {

		AttachmentDTO sharedAttachmentObj = new AttachmentDTO();
		sharedAttachmentObj.attachment_name = this.attachment_name;
		sharedAttachmentObj.attachment_url = this.attachment_url;
		sharedAttachmentObj.attachment_path = this.attachment_path;
		sharedAttachmentObj.attachment_size = this.attachment_size;
		sharedAttachmentObj.mime_type = this.mime_type;
		sharedAttachmentObj.thumbnail = this.thumbnail;
		sharedAttachmentObj.caption = this.caption;
		sharedAttachmentObj.sync_state = this.sync_state;
		sharedAttachmentObj.third_party_sync_handle = this.third_party_sync_handle;
		sharedAttachmentObj.effective_from_time = this.effective_from_time;
		sharedAttachmentObj.video_duration_time = this.video_duration_time;
		sharedAttachmentObj.human_readable_file_name = this.human_readable_file_name;
		sharedAttachmentObj.page_count = this.page_count;
		sharedAttachmentObj.isSelected = this.isSelected;

		return sharedAttachmentObj;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		// Two attachments with different uuids or sync states still compare equal when their file
		// name, url, path, size and mime type all match; a null field equals only null.
		AttachmentDTO that = (AttachmentDTO) o;

		if (attachment_size != that.attachment_size) return false;
		if (attachment_name != null ? !attachment_name.equals(that.attachment_name) : that.attachment_name != null)
			return false;
		if (attachment_url != null ? !attachment_url.equals(that.attachment_url) : that.attachment_url != null)
			return false;
		if (attachment_path != null ? !attachment_path.equals(that.attachment_path) : that.attachment_path != null)
			return false;
		return !(mime_type != null ? !mime_type.equals(that.mime_type) : that.mime_type != null);

	}

	@Override
	public int hashCode() {
		int result = attachment_name != null ? attachment_name.hashCode() : 0;
		result = 31 * result + (attachment_url != null ? attachment_url.hashCode() : 0);
		result = 31 * result + (attachment_path != null ? attachment_path.hashCode() : 0);
		// Folds the 64-bit size into 32 bits by XOR-ing its high and low halves; a size of 5
		// yields 5.
		result = 31 * result + (int) (attachment_size ^ (attachment_size >>> 32));
		result = 31 * result + (mime_type != null ? mime_type.hashCode() : 0);
		return result;
	}

	@Override public String toString() {
		return "AttachmentDTO{" +
				"attachment_uuid='" + attachment_uuid + '\'' +
				", attachment_name='" + attachment_name + '\'' +
				", human_readable_file_name='" + human_readable_file_name + '\'' +
				", attachment_url='" + attachment_url + '\'' +
				", attachment_path='" + attachment_path + '\'' +
				'}';
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// After the default fields are read, tagList is set to a new list from the mobile platform
		// factory, so each deserialized attachment gets its own list.
		tagList = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
	}

	// newest first
	@Override public int compareTo(AttachmentDTO that) {

		// A smaller time returns 1, so with times 100 and 200 the 200 entry sorts first; equal
		// times return 0.
		if (this.effective_from_time < that.effective_from_time) {
			return 1;
		} else if (this.effective_from_time > that.effective_from_time) {
			return -1;
		}

		return 0;
	}
}
