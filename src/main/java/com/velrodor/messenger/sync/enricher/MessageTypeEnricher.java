/*
 * Moves message content between its JSON form and a typed object. enrichMessageDTO parses content
 * into typedDTO, recursing into an enclosed message, and builds combined attachment lists for
 * multipart heads. depleteMessageDTO writes typedDTO back into content before storage.
 * enrichByMigrateMessageDTO adds a migration step and stores the message when the migration
 * reports a change.
 */
package com.velrodor.messenger.sync.enricher;

import com.tortalia.core.collection.AbstractComparator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.ISynchronizedList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.velrodor.messenger.domain.IMqttMessageIOListener;
import com.velrodor.messenger.domain.MessageMigrator;
import com.velrodor.messenger.domain.MessageModel;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.daos.TreeTypedDAO;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageTypedDTO;

public class MessageTypeEnricher {

	/**
	 * Set through setMqttMessageIOListener; only passed to MessageMigrator.migrate.
	 */
	private static IMqttMessageIOListener mqttMessageIOListener;

	public static void setMqttMessageIOListener(IMqttMessageIOListener ioListener) {
		mqttMessageIOListener = ioListener;
	}

	/**
	 * No-op when typedDTO is null, so existing content is kept.
	 */
	public static void depleteMessageDTO(MessageDTO pDataObject) {
		if(pDataObject.typedDTO != null) {
			pDataObject.content = JSONUtils.toJson(pDataObject.typedDTO);
		}
	}

	public static void enrichByMigrateMessageDTO(MessageDTO pDataObject) {
		enrichMessageDTO(pDataObject);
		if(MessageMigrator.migrate(pDataObject, mqttMessageIOListener)) { // updating only If migration done
			((MessagingDAOFactory)MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory()).getMessageDAO().updateRecord(pDataObject, TreeTypedDAO.CHILD_FETCH_POLICY_SHALLOW);
		}
	}

	/**
	 * Any exception, including an unsupported message_type, is printed and swallowed, so typedDTO
	 * may stay null and callers must check it. A null content skips parsing and the multipart step
	 * but still processes enclosed_message_data.
	 */
	public static void enrichMessageDTO(MessageDTO pDataObject) {
		try {
			Class<? extends MessageTypedDTO> typedClass = MessageTypeConfig.get(pDataObject.message_type);
			if(pDataObject.content !=  null) {
				pDataObject.typedDTO = JSONUtils.toDataObject(pDataObject.content, typedClass);
				// A synchronized list is built from attachment_list; it is the list
				// AttachmentEnricher.publishSyncEvent checks and replaces entries in.
				pDataObject.typedDTO.synchronizedAttachmentList =
						MobilePlatformFactoryLocator.getMobilePlatformFactory()
								.newSynchronizedList(pDataObject.typedDTO.attachment_list);
				enrichMultipartMessage(pDataObject);
			}
			if(pDataObject.enclosed_message_data != null) {
				pDataObject.enclosed_message = JSONUtils.toDataObject(pDataObject.enclosed_message_data, MessageDTO.class);
				MessageTypeEnricher.enrichMessageDTO(pDataObject.enclosed_message);
			}
		}catch (Exception lError) {
			lError.printStackTrace();
		}
	}

	/**
	 * Only a head (index MULTIPART_HEAD_INDEX or less) gets a combined copy of its typedDTO with all parts'
	 * attachments, sorted by attachment_index_in_entity.
	 */
	public static void enrichMultipartMessage(final MessageDTO head) {
		if(head.multipart_message_index > MessageDTO.MULTIPART_HEAD_INDEX) {
			return;
		}
		// The sort and loop use synchronizedMpmList, so it must be set whenever
		// multipart_message_list is.
		if(head.multipart_message_list != null) {
			sortMultiPartMessageParts(head.synchronizedMpmList);
			// The deep clone keeps the head's own typedDTO free of the parts' attachments added
			// below.
			head.multipartTypedDTO = head.typedDTO.deepClone();
			final String tag = MessageModel.getInstance().getPreviewPayload(head);
			head.multipartTag = tag;
			head.synchronizedMpmList.foreach(new ISynchronizedList.LoopItemCallback() {
				@Override
				public boolean item(Object pItem) {
					MessageDTO pMessageDTO = (MessageDTO) pItem;
					pMessageDTO.multipart_head_message = head;
					// Example: a part with index 2 and size 3 under a head whose preview payload
					// is "Hi" gets tag "2 of 3 -> Hi"; each part also points back to the head.
					pMessageDTO.multipartTag = (pMessageDTO.multipart_message_index)+" of "+(pMessageDTO.multipart_message_size)+ " -> "+tag;
					// collect every part's attachments in the head's combined list
					IGenericList<AttachmentDTO> attachmentList = pMessageDTO.typedDTO.attachment_list;
					if( attachmentList != null) {
						head.multipartTypedDTO.synchronizedAttachmentList.addAll(attachmentList);
					}
					return false;
				}
			});
			sortAttachmentList(head.multipartTypedDTO.synchronizedAttachmentList);
		}

	}

	public static void sortMultiPartMessageParts(ISynchronizedList<MessageDTO> pList) {
		pList.sortBy(new MultipartIndexComparator());
	}

	public static void sortAttachmentList(ISynchronizedList<AttachmentDTO> pList) {
		pList.sortBy(new AttachmentIndexComparator());
	}

	/**
	 * Ascending by multipart_message_index; equal indexes compare as 0.
	 */
	private static final class MultipartIndexComparator extends AbstractComparator {

		private MultipartIndexComparator() {
			;
		}

		@Override
		public final int compare(Object first, Object second) {
			MessageDTO lFirst = (MessageDTO)first;
			MessageDTO lSecond = (MessageDTO)second;
			if(lFirst.multipart_message_index < lSecond.multipart_message_index) return -1;
			if(lFirst.multipart_message_index > lSecond.multipart_message_index) return 1;
			return 0;
		}
	}	

	/**
	 * Ascending by attachment_index_in_entity, e.g. indexes 2, 0, 1 sort to 0, 1, 2.
	 */
	private static final class AttachmentIndexComparator extends AbstractComparator {

		private AttachmentIndexComparator() {
			;
		}

		@Override
		public final int compare(Object first, Object second) {
			AttachmentDTO lFirst = (AttachmentDTO)first;
			AttachmentDTO lSecond = (AttachmentDTO)second;
			if(lFirst.attachment_index_in_entity < lSecond.attachment_index_in_entity) return -1;
			if(lFirst.attachment_index_in_entity > lSecond.attachment_index_in_entity) return 1;
			return 0;
		}
	}
}
