package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.ISynchronizedList;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A message of a topic, which may be one part of a multipart message.
 * Supports IM, IM_API, POST and SYSTEM message types.
 */
@SuppressWarnings("ConstantConditions")
public class MessageDTO extends DataObject implements ICloneableObject {

	private static final long serialVersionUID = 1L;
	public static final String CLASS_NAME = MessageDTO.class.getName();
	
	public String CRUDOperation = "U";
	public String message_uuid;
	public String topic_uuid;
	public String topic_path;
	/**
	 * USE: Where ever you want to Flatten out Multipart structure
	 */
	public String parent_message_uuid;
	public String multipart_message_uuid;
	
	
	public int message_type;//Type data can be Fetched from typedDTO. Message types are 0:IM, 1:POST, 2:SYSTEM_MESSAGE, 4:IM_API
	public int message_state;
	
	//Set as need arises
	public int fire_only_once_for_state;
	
	public long created_datetime;
	/**
	 * The time when this message's state is updated remotely. (|be careful with this|, this can cause user data corruption)
	 */
	public long updated_datetime;
	/**
	 * This time specification means that it has reached to recipient's device
	 */
	public long received_datetime;
	/**
	 * The time when this message was delivered
	 */
	public long delivered_datetime;
	/**
	 * The time when this message was read
	 */
	public long read_datetime;
	
	/**
	 * From User UUID
	 */
	public String from_uuid;
	public String from_display_name;
	public String from_email;
	public String from_mobile;
	public String from_client_id;
	/**
	 * The role the sender sent as (UserRoleDTO.role_id); 0 when no send-as role was active
	 */
	public int from_role_id;
	/**
	 * The to_uuid who has obtained this message, this can be both the contact uuid or account_uuid
	 */
	public String ack_from_uuid;
	public String ack_from_client_id;
	/**
	 * The to_uuid who has updated this message state is consumed, this can be both the contact uuid or account_uuid
	 */
	public String update_from_uuid;
	public String update_from_client_id;
	
	/**
	 * The account which has sent this message via account domain
	 */
	public String to_uuid;
	/**
	 * The mime type describes message type.
	 * Is set just for quick check for a mime_type directly instead of doing from string operations
	 */
	public String mime_type;
	/**
	 * This content can be the text data if this message is sent with no attachments or actually referring to a json data string which
	 * contains all typed details.
	 */
	public String content;
	/**
	 * Remote location of the content of this message
	 */
	public String remote_content_uri;
	/**
	 * This can be used in place of attachments
	 */
	public String enclosed_message_data;
	
	/**
	 * The message version which has been stored on server
	 */
	public int message_version;
	/**
	 * Personal action on this message, one of the ACTION_ constants
	 */
	public int personalised_action;
	
	/**
	 * Special field to display topic message count optionally
	 */
	public transient int topic_message_unread_count;

	/**
	 * Used to update this message, more relevant than {@link #updatesInbox}
	 */
	public transient boolean belongsToCurrentTopic;
	/**
	 * Used to update the InBox, those messages which are received by the user
	 */
	public transient boolean belongsToCurrentContext;
	/**
	 * Only to be used for New Message types where there is the recipient list of multiple UserDTO. This is actually
	 * a message meant for update recipient list
	 */
	public transient boolean updatesInbox;
	
	/**
	 * Typed data of this message.
	 * At POJO level, also manage this object interchanging with {@link #multipartTypedDTO}
	 */
	public transient MessageTypedDTO typedDTO;
	
	/**
	 * Used for pagination based APIs to know current page index, transient just for purpose.
	 *
	 * Should be used where {@link #content} can not have typedData and is only used when typedData
	 * has a list within. <b>MUST</b> be handled in conjunction with paginated Loading of typeData
	 *
	 */
	public transient int typedDataCurrentPageIndex;
	/**
	 * Used for cases of SUB_TOPIC type where a server end row is mapped to client message content display
	 *
	 * @see #child_message_list
	 */
	public transient int atIndex;
	/**
	 * Used for TypeData parsing at Client End.
	 * The JsonObject, typecasted DTO can be obtained from here
	 */
	public transient MessageTypedDTO multipartTypedDTO;
	/**
	 * For Message type chaining
	 */
	public transient MessageDTO enclosed_message;
	public transient MemberDTO fromUser;

	/**
	 * Selection state in UI
	 */
	public transient boolean isSelected;
	
	/** @see #child_message_list 
	 */
	public transient long child_count;

	/**
	 * Index of this part within its multipart message, {@link #MULTIPART_HEAD_INDEX} for the head
	 */
	public int multipart_message_index;
	/**
	 * Number of parts of the multipart message
	 */
	public int multipart_message_size;
	public transient MessageDTO multipart_head_message;
	public transient IGenericList<MessageDTO> multipart_message_list;
	@Deprecated
	public transient String multipartTag;
	/**
	 * Sets the parts of this multipart message and keeps {@link #synchronizedMpmList} wrapping the same list
	 */
	public void setmultipart_message_list(IGenericList<MessageDTO> multipart_message_list) {
		// The plain list is assigned first. The synchronized wrapper is created only on the first
		// call and is only re-pointed afterwards, so anyone holding synchronizedMpmList keeps
		// seeing the current list.
		this.multipart_message_list = multipart_message_list;
		if(synchronizedMpmList == null) {
			synchronizedMpmList = MobilePlatformFactoryLocator.getMobilePlatformFactory()
					.newSynchronizedList(multipart_message_list);
		} else {
			synchronizedMpmList.setList(multipart_message_list);
		}
	}
	/**
	 * Transient like the list it wraps, so it is null after deserialization until
	 * setmultipart_message_list is called again.
	 */
	public transient ISynchronizedList<MessageDTO> synchronizedMpmList;
	
	public transient IGenericList<MessageDTO> child_message_list;

	/**
	 * Type codes stored in message_type. Value 3 is not assigned by any of these constants.
	 */
	public static final int MESSAGE_TYPE_IM = 0;
	public static final int MESSAGE_TYPE_POST = 1;
	/**
	 * Messages which brings up some SystemInfo like Joining of group, Group image change etc
	 */
	public static final int MESSAGE_TYPE_SYSTEM = 2;
	/**
	 * Use as a special DAO for API
	 */
	public static final int MESSAGE_TYPE_IM_API = 4;

	/**
	 * Use as a special value to be set to {@link #multipart_message_index} which is considered as message head
	 */
	public static final int MULTIPART_HEAD_INDEX = 0;

	/**
	 * DEFAULT STATUS
	 * COV 1 USE: Default Local state
	 * COV 2 USE: Default server state after initialization
	 */
	public static final int STATUS_IDLE = 0;
	/**
	 * COV 1 USE: Remote user is typing...
	 * COV 2 USE: Typing MARK_AS_STATUS remote state
	 */
	public static final int STATUS_TYPING = 1;
	/**
	 * COV 1 USE: Local user has been typing...
	 * COV 2 USE: Not useful
	 */
	public static final int STATUS_DRAFT = 2;	
	/**
	 * COV 1 USE: User has asked to send message, but is still in MultiPart Upload Mode
	 * COV 2 USE: server, or any set of subscribers does not have an entry for this state
	 */
	public static final int STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD = 3;
	/**
	 * COV 1 USE: Attachments for this message have been uploaded, and user interaction is
	 * required before this message is sent
	 */
	public static final int STATUS_SEND_WAITING_FOR_USER_INTERACTION = 4;
	/**
	 * COV - USE: User has asked to send message, but is still NOT in MultiPart Upload Mode or user has successfully created remoteUri
	 * and now needs to call REST API to send messages to intended recipient
	 */
	public static final int STATUS_SEND_WAITING = 5;
	/**
	 * COV 1 USE: User has asked to send message and this message has successfully sent to server
	 * COV 2 USE: this is the default at Server End, to inform that the message was sent from another client of the user
	 */
	public static final int STATUS_SENT = 6;
	/**
	 * COV 1 USE: User has asked to send message, and now the recivient(s) has received this message. For for POST type
	 * this means that all the Subscribers have received this message from the server.
	 *
	 * COV 2USE: When user does for STATE_DELIVERED in response to STATE_SENT
	 */
	public static final int STATUS_DELIVERED = 7;
	public static final int STATUS_RECEIVED_OR_UNREAD = 8;
	/**
	 * COV - USE: For message paint purposes, this SHOULD NOT be sent to server
	 */
	public static final int STATUS_READ = 9;
	/**
	 * COV - USE: For message paint purposes, this SHOULD NOT be sent to server
	 */
	public static final int STATUS_UNREAD_ARCHIVED = 10;
	public static final int STATUS_READ_ARCHIVED = 11;

	public static final int STATUS_DELETED = 12;
	
	public static final int ACTION_SET_FAVOURITE = 1;
	public static final int ACTION_SET_LIKED = 2;

	/** {@inheritDoc} */
	@Override
	public MessageDTO deepClone() {
		// Copies topic, sender, content, type and state fields. message_uuid, the multipart
		// fields, the timestamps and the ack/update sources keep their defaults in the clone.
		MessageDTO clone = new MessageDTO();
		
		clone.topic_uuid = topic_uuid;
		clone.topic_path = topic_path;
		
		clone.parent_message_uuid = parent_message_uuid;

		clone.message_type = message_type;
		clone.message_state = message_state;
		
		clone.from_uuid = from_uuid;
		clone.from_display_name = from_display_name;
		clone.from_email = from_email;
		clone.from_mobile = from_mobile;
		clone.from_client_id = from_client_id;
		clone.from_role_id = from_role_id;
		clone.to_uuid = to_uuid;
		
		clone.mime_type = mime_type;
		clone.content = content;
		
		clone.remote_content_uri = remote_content_uri;
		clone.message_version = message_version;
		clone.personalised_action = personalised_action;
		
		// The same MemberDTO instance is shared with the original, while typedDTO gets its own
		// deep copy.
		clone.fromUser = fromUser;
		clone.typedDTO = typedDTO != null ? typedDTO.deepClone() : null;
		
		return clone; 
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		MessageDTO that = (MessageDTO) o;

		// Identity is message_type plus message_uuid, topic_uuid and parent_message_uuid. State,
		// content and timestamps are ignored, so a message stays equal to itself across state
		// updates.
		if (message_type != that.message_type)
			return false;
		if (message_uuid != null ? !message_uuid.equals(that.message_uuid) : that.message_uuid != null)
			return false;
		if (topic_uuid != null ? !topic_uuid.equals(that.topic_uuid) : that.topic_uuid != null)
			return false;
		return parent_message_uuid != null ? parent_message_uuid.equals(that.parent_message_uuid)
				: that.parent_message_uuid == null;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Mixes the same four fields as equals with a multiplier of 31. Keep the two methods in
		// step when the identity fields change.
		int result = message_uuid != null ? message_uuid.hashCode() : 0;
		result = 31 * result + (topic_uuid != null ? topic_uuid.hashCode() : 0);
		result = 31 * result + (parent_message_uuid != null ? parent_message_uuid.hashCode() : 0);
		result = 31 * result + message_type;
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "MessageDTO{" +
				"message_uuid='" + message_uuid + '\'' +
				", topic_uuid='" + topic_uuid + '\'' +
				", topic_path='" + topic_path + '\'' +
				", parent_message_uuid='" + parent_message_uuid + '\'' +
				", multipart_message_uuid='" + multipart_message_uuid + '\'' +
				", multipart_message_index='" + multipart_message_index + '\'' +
				", multipart_message_size='" + multipart_message_size + '\'' +
				", CRUDOperation='" + CRUDOperation + '\'' +
				", message_type=" + message_type +
				", message_state=" + message_state +
				", fire_only_once_for_state=" + fire_only_once_for_state +
				", created_datetime=" + created_datetime +
				", updated_datetime=" + updated_datetime +
				", received_datetime=" + received_datetime +
				", delivered_datetime=" + delivered_datetime +
				", read_datetime=" + read_datetime +
				", from_uuid='" + from_uuid + '\'' +
				", from_display_name='" + from_display_name + '\'' +
				", from_email='" + from_email + '\'' +
				", from_mobile='" + from_mobile + '\'' +
				", from_client_id='" + from_client_id + '\'' +
				", ack_from_uuid='" + ack_from_uuid + '\'' +
				", ack_from_client_id='" + ack_from_client_id + '\'' +
				", update_from_uuid='" + update_from_uuid + '\'' +
				", update_from_client_id='" + update_from_client_id + '\'' +
				", to_uuid='" + to_uuid + '\'' +
				", mime_type='" + mime_type + '\'' +
				", remote_content_uri='" + remote_content_uri + '\'' +
				", enclosed_message_data='" + enclosed_message_data + '\'' +
				", message_version='" + message_version + '\'' +
				", personalised_action=" + personalised_action +
				", topic_message_unread_count=" + topic_message_unread_count +
				", content='" + content + '\'' +
				", fromUser=" + fromUser +
				", typedDTO=" + typedDTO +
				", isSelected=" + isSelected +
		'}';
	}



	/**
	 * Must stay private with this exact signature for Java serialization to call it. It writes the
	 * default form, so transient fields are not sent.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// write the object
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Default reading restores only non-transient fields. Transient ones, such as typedDTO,
		// fromUser and the multipart lists, come back null, zero or false.
		in.defaultReadObject();

		// the tag list is not serialized, recreate it after deserialization
		this.tagList = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
	}

	/**
	 * Used for human readable
	 */
	public static String getStateLabel(int state) {
		// Covers every status from STATUS_IDLE (0) to STATUS_DELETED (12). Any other value returns
		// null.
		String stateStr = null;
		switch (state) {
			case STATUS_IDLE:
				stateStr = "STATUS_IDLE";
				break;
			case STATUS_TYPING:
				stateStr = "STATUS_TYPING";
				break;
			case STATUS_DRAFT:
				stateStr = "STATUS_DRAFT";
				break;
			case STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD:
				stateStr = "STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD";
				break;
			case STATUS_SEND_WAITING_FOR_USER_INTERACTION:
				stateStr = "STATUS_SEND_WAITING_FOR_USER_INTERACTION";
				break;
			case STATUS_SEND_WAITING:
				stateStr = "STATUS_SEND_WAITING";
				break;
			case STATUS_SENT:
				stateStr = "STATUS_SENT";
				break;
			case STATUS_DELIVERED:
				stateStr = "STATUS_DELIVERED";
				break;
			case STATUS_RECEIVED_OR_UNREAD:
				stateStr = "STATUS_RECEIVED_OR_UNREAD";
				break;
			case STATUS_READ:
				stateStr = "STATUS_READ";
				break;
			case STATUS_UNREAD_ARCHIVED:
				stateStr = "STATUS_UNREAD_ARCHIVED";
				break;
			case STATUS_READ_ARCHIVED:
				stateStr = "STATUS_READ_ARCHIVED";
				break;
			case STATUS_DELETED:
				stateStr = "STATUS_DELETED";
				break;
		}

		return stateStr;
	}
}
