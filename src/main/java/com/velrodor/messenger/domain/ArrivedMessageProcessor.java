/*
 * Handles one incoming MQTT message: it converts the payload to a MessageDTO, filters out
 * malformed, content-less and self-originated messages, then takes one of three paths (IM API
 * messages, acknowledgments, and regular or update messages). Those paths store or merge the
 * message into message storage and the inbox, publish topic changes, and may send an
 * acknowledgment. Every early exit records a transaction state through MessageLoader and completes
 * the queue entry. The final tail uses the shared stored flag to either complete the entry or
 * forward the message to the listener or the event bus. The two constructor settings stay fixed
 * for the processor's lifetime.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.sync.IMqttInQueue;
import com.tortalia.mobile.sync.dtos.MqttMessageDTO;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.daos.InboxDAO;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberMessageStateDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageMoodDTO;
import com.velrodor.messenger.sync.dtos.MessageTypeImApiDTO;
import com.velrodor.messenger.sync.dtos.MessageTypePostDTO;
import com.velrodor.messenger.sync.dtos.MessageTypedDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.enricher.AttachmentEnricher;
import com.velrodor.messenger.sync.enricher.MessageTypeEnricher;
import com.velrodor.messenger.sync.enricher.TopicEnricher;

/**
 * Keeps two settings fixed at construction and resolves its platform helpers once; every method
 * below reads them without changing them.
 */
final class ArrivedMessageProcessor extends VanilaObject{

	/**
	 * When false, a message whose from_uuid equals the user uuid is dropped before any storage;
	 * the same-client check runs first and takes precedence.
	 */
	private boolean allowSelfMessages;
	/**
	 * Used only in storeNewMessage: a state 1 message created more than 120000 ms before this
	 * value is not stored. For example, a start of 1,000,000 gives a cutoff of 880,000.
	 */
	private long sessionStartTime;
	private IMobilePlatformFactory platformFactory;
	private IStringUtils stringUtils;
	
	ArrivedMessageProcessor(boolean allowSelfMessages, long sessionStartTime){
		
		this.allowSelfMessages = allowSelfMessages;
		this.sessionStartTime = sessionStartTime;
		
		// The factory is looked up once here; the DAO factory, lists, clocks, event bus and build
		// info all come from it later.
		this.platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
		this.stringUtils = platformFactory.getStringUtils();
	}
	
	/**
	 * The policy value is passed unchanged to every transaction-state and storage call. When
	 * listener is null, forwarding falls back to the platform event bus, and no topic lookup is
	 * possible, so the inbox is not updated.
	 */
	final void processArrivedMessage(MqttMessageDTO message, IMqttInQueue queue, IMqttMessageIOListener listener, 
			String userUuid, String clientId, int policy){
	
		MessageModel model = MessageModel.getInstance();
		// A null result or a missing message_uuid means the payload could not be identified as a
		// message.
		MessageDTO arrivedMessage = model.toMessageDTO(message);
		if(arrivedMessage == null || arrivedMessage.message_uuid == null){ 
			
			// Only connection-status topics are forwarded; any other unidentified payload is just
			// logged. Both cases then complete the queue entry.
			if(stringUtils.isXEndsWithY(message.topic, "/connected") || stringUtils.isXEndsWithY(message.topic, "/disconnected")){
				if(listener != null)
					listener.onUnidentifiedMessageArrived(message, false);
				else
					platformFactory.getEventBus().publish(message);
			}else{
				if(isDebugEnabled()) System.out.println("MqttDebug : malformed message "+message);
			}
			
			MessageLoader.getInstance().applyTransactionState("Arrived_MalformedMessage", policy);
			queue.onProcessingComplete(message);
			return; 
		}else{
			// Migration runs only for identified messages, and it runs before the content check
			// below.
			MessageMigrator.migrate(arrivedMessage, listener);
		}
		
		
		MessagingDAOFactory daoFactory = (MessagingDAOFactory)platformFactory.getDAOFactory();
		
		// Every later branch dereferences typedDTO, so a message without typed content must stop
		// here.
		if(arrivedMessage.content == null || arrivedMessage.typedDTO == null){
			MessageLoader.getInstance().applyTransactionState("Arrived_ContentLessMessage", policy);
			queue.onProcessingComplete(message);
			return; 
		}else{
			if(isDebugEnabled()) System.out.println("MqttDebug : MessageIO : arrived message : "+arrivedMessage);
		}
		
		boolean processIgnored = false, isSameClient = false;
		
		
		// A message from this client is dropped only when it carries no ack client id; with an ack
		// client id set, it moves on to the user check and the branches below.
		if(stringUtils.areXAndYEqual(arrivedMessage.from_client_id, clientId) && arrivedMessage.ack_from_client_id == null){
			processIgnored = true;
			isSameClient = true;
			if(isDebugEnabled()) System.out.println("MqttDebug : self client recipient ignored");
			
		}else if(isFromUser(arrivedMessage, userUuid) && !allowSelfMessages){
			processIgnored = true;
		}
		
		if(processIgnored){
			if(isDebugEnabled()){
				if(isSameClient)
					System.out.println("MqttDebug : ignoring same client message processing..");
				else
					System.out.println("MqttDebug : ignoring same user message processing..");
			}
			// Both self cases record the same transaction state label.
			MessageLoader.getInstance().applyTransactionState("Arrived_SameClientMessage", policy);
			queue.onProcessingComplete(message);
			return; 
		}
		
		// stored decides the tail: false evicts and completes the queue entry, true forwards the
		// message.
		boolean stored = false;
		// IM API messages set stored to true even when they are duplicates or storeNewMessage
		// declines them, so they are always forwarded.
		if(arrivedMessage.typedDTO.isInstanceOf(MessageTypeImApiDTO.class)){
			MessageDTO record = daoFactory.getMessageDAO().getRecord(arrivedMessage.message_uuid, 2);
			
			if(!isDuplicateMessage(arrivedMessage, record)){
				storeNewMessage(arrivedMessage, daoFactory, policy);
			}else{
				if(isDebugEnabled()) System.out.println("MqttDebug : ignoring duplicate message processing.. with state "+arrivedMessage.message_state);
			}
			
			stored = true;
			
		}else if(arrivedMessage.ack_from_uuid != null){
		
			// Acks are handled only when another member acknowledges a message that the current
			// user sent; both conditions are checked against the current context's member_uuid.
			ConversationContext context = ActiveSessionManager.getInstance().getCurrentContext();
			boolean differentUser = !stringUtils.areXAndYEqual(arrivedMessage.ack_from_uuid, context.user.member_uuid);
			boolean sameUser = stringUtils.areXAndYEqual(arrivedMessage.from_uuid, context.user.member_uuid);
			
			if(differentUser && sameUser){
				MessageDTO record = daoFactory.getMessageDAO().getRecord(arrivedMessage.message_uuid, 2);
				if(record != null){
					// The stored state only moves forward: a received record takes a read ack and its
					// read_datetime, but a late received ack after that leaves the state unchanged.
					if(record.message_state < arrivedMessage.message_state){
				
						// Only the datetime that matches the new state is copied; any other higher
						// state updates message_state alone.
						record.message_state = arrivedMessage.message_state;
						if(record.message_state == MessageDTO.STATUS_RECEIVED_OR_UNREAD){
							record.received_datetime = arrivedMessage.received_datetime;
						}else if(record.message_state == MessageDTO.STATUS_READ){
							record.read_datetime = arrivedMessage.read_datetime;
						}
						
					}
					
					// The per-member lists are kept only for post messages; other typed records
					// skip this step.
					if(record.typedDTO!= null && record.typedDTO.isInstanceOf(MessageTypePostDTO.class)){
				
						MessageTypePostDTO post = (MessageTypePostDTO)record.typedDTO;
						MemberMessageStateDTO state = new MemberMessageStateDTO();
						state.message_state = arrivedMessage.message_state;
						state.member_uuid = arrivedMessage.ack_from_uuid;
						
						// Acks at or below received are recorded for the member as received. A read
						// ack applies a read state and then a separate read member state in a fresh
						// DTO, so the two applied states are distinct objects.
						if(arrivedMessage.message_state <= MessageDTO.STATUS_RECEIVED_OR_UNREAD){
							state.message_state = MessageDTO.STATUS_RECEIVED_OR_UNREAD;
							model.addToDeliveredList(arrivedMessage, post, state);
						}else if(arrivedMessage.message_state == MessageDTO.STATUS_READ){
							model.addToReadList(arrivedMessage, post, state);
							state = new MemberMessageStateDTO();
							state.message_state = arrivedMessage.message_state;
							state.member_uuid = arrivedMessage.ack_from_uuid;
							model.addToDeliveredList(arrivedMessage, post, state);
						}
						// The record is depleted after the member lists change and before it is
						// written to storage.
						MessageTypeEnricher.depleteMessageDTO(record);
					}
					
					record.multipartTag = "arrived - "+MessageModel.getInstance().getPreview(record);
					model.updateMessageInStorage(record, policy);
					
					// belongsToCurrentTopic is also true whenever the record belongs to the
					// current context.
					boolean belongsToCurrentContext = ActiveSessionManager.getInstance().belongsToCurrentContext(record);
					boolean belongsToCurrentTopic = ActiveSessionManager.getInstance().belongsToCurrentTopic(record.topic_uuid);
					record.belongsToCurrentContext = belongsToCurrentContext;
					record.belongsToCurrentTopic = belongsToCurrentContext || belongsToCurrentTopic;
			
					InboxDAO inboxDAO = daoFactory.getInboxDAO();
					MessageDTO inboxEntry = daoFactory.getInboxDAO().getRecord(record.topic_uuid, record.topic_path);
					// The inbox entry changes only when its latest message is this same message;
					// otherwise the ack updates the message alone.
					if(inboxEntry != null && stringUtils.areXAndYEqual(inboxEntry.message_uuid, record.message_uuid)){
						//$todo need to publish events
						inboxEntry.typedDTO = record.typedDTO;
						inboxEntry.message_state = record.message_state;
						MessageTypeEnricher.depleteMessageDTO(inboxEntry);
						inboxDAO.updateRecord(inboxEntry);
						publishTopicUpdate(record, inboxEntry, belongsToCurrentContext, listener, context);
					}
					//that's all, should we publish something on the event bus?
					arrivedMessage = record;
					stored = true;
					if(isDebugEnabled()) System.out.println("MqttDebug : ack message stored, updated inbox "+arrivedMessage);
				}else{
					if(isDebugEnabled()) System.out.println("MqttDebug : message ack message ignored");
					MessageLoader.getInstance().applyTransactionState("Arrived_NoRecordFoundAckMessage", policy);
				}
				
			}else{
				if(isDebugEnabled()) System.out.println("MqttDebug : some other users ack message ignored");
				/* 
				 * only acks of the current user's own messages sent by other members are stored
				 */
				arrivedMessage = null; 
				// stored stays false on this path, so the tail takes the failure branch and never
				// reads the nulled arrivedMessage.
				MessageLoader.getInstance().applyTransactionState("Arrived_IgnoredAckMessage", policy);
			}
			
		}else{
			
			// Regular and update messages use the same duplicate check as the IM API path, but a
			// duplicate here leaves stored false.
			MessageDTO record = daoFactory.getMessageDAO().getRecord(arrivedMessage.message_uuid, 2);
			if(!isDuplicateMessage(arrivedMessage, record)){
				
				// An update is either explicitly marked by update_from_uuid, or implied by an
				// existing record with differing timestamps. For example, created 1000 and updated
				// 1500 counts as an update only if a record exists; without one, it is handled as
				// new.
				boolean isEffectiveUpdateMessage = arrivedMessage.update_from_uuid != null 
						|| ( record != null && arrivedMessage.created_datetime != arrivedMessage.updated_datetime);
				//storing mood message
				if(isEffectiveUpdateMessage){
					// Only post updates with an existing record are merged.
					if(record != null && arrivedMessage.typedDTO.isInstanceOf(MessageTypePostDTO.class)){
						MessageTypePostDTO storedPost = (MessageTypePostDTO)record.typedDTO;
						MessageTypePostDTO arrivedPost = (MessageTypePostDTO)arrivedMessage.typedDTO;
						// A fresh mood with the updater's uuid and mood 1 is the probe for
						// contains and remove, so matching depends on how MessageMoodDTO compares.
						MessageMoodDTO mood = new MessageMoodDTO();
						mood.member_uuid = arrivedMessage.update_from_uuid;
						mood.mood = 1;
						
						// The stored list mirrors the arrived one for this member only. It adds
						// the mood once if the arrived list has it, and removes it if the arrived
						// list lacks it or is null.
						if(arrivedPost.mood_list != null){
							if(storedPost.mood_list == null) 
								storedPost.mood_list = platformFactory.newList();
							if(arrivedPost.mood_list.contains(mood)){
								if(!storedPost.mood_list.contains(mood))
									storedPost.mood_list.add(mood);
							}else{
								storedPost.mood_list.remove(mood);
							}
						}else{
							if(storedPost.mood_list != null)
								storedPost.mood_list.remove(mood);
						}
						
						// The local clock stamps the update, not the arrived updated_datetime.
						record.updated_datetime = platformFactory.newDateTime().getTimeInMilliseconds();
						MessageTypeEnricher.depleteMessageDTO(record);
						MessageModel.getInstance().updateMessageInStorage(record, policy);
						
						boolean belongsToCurrentContext = ActiveSessionManager.getInstance().belongsToCurrentContext(record);
						boolean belongsToCurrentTopic = ActiveSessionManager.getInstance().belongsToCurrentTopic(record.topic_uuid);
						record.belongsToCurrentContext = belongsToCurrentContext;
						record.belongsToCurrentTopic = belongsToCurrentContext || belongsToCurrentTopic;
				
						InboxDAO inboxDAO = daoFactory.getInboxDAO();
						MessageDTO inboxEntry = daoFactory.getInboxDAO().getRecord(record.topic_uuid, record.topic_path);
						if(inboxEntry != null && stringUtils.areXAndYEqual(inboxEntry.message_uuid, record.message_uuid)){
							//$todo need to publish events
							inboxEntry.typedDTO = record.typedDTO;
							inboxEntry.updated_datetime = record.updated_datetime;
							MessageTypeEnricher.depleteMessageDTO(record);
							inboxDAO.updateRecord(inboxEntry);
							publishTopicUpdate(record, inboxEntry, belongsToCurrentContext, listener, 
									ActiveSessionManager.getInstance().getCurrentContext());
						}
						//that's all, should we publish something on the event bus?
						arrivedMessage = record;
						stored = true;
						if(isDebugEnabled()) System.out.println("MqttDebug : update message stored, updated inbox "+arrivedMessage);
					}else{
						if(isDebugEnabled()) System.out.println("MqttDebug : update message ignored.. "+arrivedMessage);
						MessageLoader.getInstance().applyTransactionState("Arrived_IgnoredUpdatedMessage", policy);
					}
				}else{ //new message
					
					boolean toStore = false;
					// Only states 0, 1, 4 and 5 go on to storage; any other state is logged as
					// invalid and leaves stored false.
					switch(arrivedMessage.message_state){
					case 0:
					case 1:
					case 4:
					case 5:
						toStore = true;
						break;
					}
					
					
					if(toStore){
						
						MemberDTO user = ActiveSessionManager.getInstance().getCurrentContext().user;
						if(stringUtils.areXAndYEqual(user.member_uuid, arrivedMessage.topic_uuid)){
							/* a message addressed to the user's own topic is moved to the sender's chat topic */
							 
							 arrivedMessage.topic_uuid = arrivedMessage.from_uuid;
							 // For example, sender uuid abc gives topic path chat/user/abc/inbox.
							 arrivedMessage.topic_path = "chat/user/"+arrivedMessage.from_uuid+"/inbox";
						}
						
						// Sanitizing happens before storage, so stored attachments start in the
						// download-pending state.
						sanitizeMessageAttachments(arrivedMessage);
						
						// False here means an orphan reply or a state 1 message older than the
						// session cutoff; pending states return true.
						stored = storeNewMessage(arrivedMessage, daoFactory, policy);
						
						if(stored){
							
							boolean belongsToCurrentContext = ActiveSessionManager.getInstance().belongsToCurrentContext(arrivedMessage);
							boolean belongsToCurrentTopic = ActiveSessionManager.getInstance().belongsToCurrentTopic(arrivedMessage.topic_uuid);
					
							// Only the head of a multipart message, index 0, updates the inbox,
							// broadcasts, or sends an ack.
							if(arrivedMessage.multipart_message_index == 0){ /* multipart followers dont need to update inbox */
							
								arrivedMessage.updatesInbox = true;
								ConversationContext ctx = ActiveSessionManager.getInstance().getCurrentContext();
								InboxDAO inboxDAO = daoFactory.getInboxDAO();
								
								// Without a listener or a found topic, the inbox update, the
								// broadcast and the ack are all skipped.
								TopicDTO topic = listener != null ? listener.getTopicByDeepSearch(arrivedMessage.topic_uuid) : null;
								TopicDTO topicAfterUpdate = null;
								if(topic != null){
										
										TopicModel topicModel = TopicModel.getInstance();
										MessageDTO newInboxEntry = topicModel.buildInboxEntry(arrivedMessage, daoFactory, inboxDAO, topic);
										
										// The unread count rises only for a built entry with state
										// above 5, from another member, and either outside the
										// current context or where the context allows
										// notifications.
										if(newInboxEntry != null && arrivedMessage.message_state > 5){
											newInboxEntry.received_datetime = arrivedMessage.received_datetime;
											newInboxEntry.message_state = arrivedMessage.message_state;
											newInboxEntry.created_datetime = arrivedMessage.created_datetime;
											
											if(!belongsToCurrentContext || ctx.allowNotificationsInContext){
												if(!stringUtils.areXAndYEqual( arrivedMessage.from_uuid, ctx.user.member_uuid)){
													newInboxEntry.topic_message_unread_count++;
												}
											}
										}
										
										if(newInboxEntry != null){
											arrivedMessage.topic_message_unread_count = newInboxEntry.topic_message_unread_count;
										
											topicModel.printInboxCount(arrivedMessage.topic_path, arrivedMessage, "ArrivedMessageProcessor.updateInbox");
											inboxDAO.updateRecord(newInboxEntry);
										}else{						
											// When no entry could be built, the topic's inbox row
											// is deleted and the deletion is published.
											inboxDAO.deleteInboxByTopicIdAndPublish(arrivedMessage.topic_uuid, arrivedMessage.topic_path, true);
										}
										
										topicAfterUpdate = publishTopicUpdate(arrivedMessage, newInboxEntry, 
												belongsToCurrentContext, listener, ctx);
									
								}
								arrivedMessage.belongsToCurrentContext = belongsToCurrentContext;
								arrivedMessage.belongsToCurrentTopic = belongsToCurrentContext || belongsToCurrentTopic;
								
								// The last argument is true when the message is in the current
								// context and that context disallows notifications.
								if(topicAfterUpdate != null)
									MessageBroadCaster.getInstance()
									.notifyMessageArrived(arrivedMessage, topicAfterUpdate, belongsToCurrentContext && !ctx.allowNotificationsInContext);
								
								boolean sendAck = arrivedMessage.message_state == MessageDTO.STATUS_RECEIVED_OR_UNREAD
									&& !isFromUser(arrivedMessage, userUuid)
									&& arrivedMessage.updated_datetime == arrivedMessage.created_datetime
									&& arrivedMessage.multipart_message_index == 0
									&& arrivedMessage.message_type < 100;
										/* ack only delivered, non-updated head messages of other users */
									
								if(sendAck){
									// Even when all five ack conditions hold, no ack is sent
									// unless a topic was found and updated.
									if(topicAfterUpdate != null)
										model.sendMessageAcknowledgment(topicAfterUpdate, arrivedMessage, false);
								}
								if(isDebugEnabled()) System.out.println("MqttDebug : regular message stored, updated inbox and ack? "+sendAck);
							}
						}
					}else{
						if(isDebugEnabled()) System.out.println("MqttDebug : arrived invalid message "+arrivedMessage);
					}
				}
			}else{
				if(isDebugEnabled()) System.out.println("MqttDebug : ignoring duplicate message processing.. with state "+arrivedMessage.message_state);
			}
		}

		// Entries that were stored are not completed here; only the failure branch calls
		// onProcessingComplete.
		if(!stored){
			MessageLoader.getInstance().applyTransactionState("Arrived_ProcessFailedMessage", policy);
			queue.onProcessingComplete(message);
		}else{	
			/* copy the context flags of the processed message onto the original payload message */
			message.belongsToCurrentContext = arrivedMessage.belongsToCurrentContext;
			// This recomputes the topic membership for arrivedMessage, which on the ack and update
			// paths is the stored record.
			boolean belongsToCurrentTopic = ActiveSessionManager.getInstance().belongsToCurrentTopic(arrivedMessage.topic_uuid);
			message.belongsToCurrentTopic = arrivedMessage.belongsToCurrentContext || belongsToCurrentTopic;
			
			if(listener != null)
				listener.onMessageArrived(message, arrivedMessage, false);
			else
				platformFactory.getEventBus().publish(message);
		}
		
	}
	
	/**
	 * Returns false when no record exists or isEqualsTo fails. An IM API message counts as a
	 * duplicate when the uuids match. Any other message counts as one when it is not pending, the
	 * stored state is at least the arriving state, and updated_datetime and content are equal. For
	 * example, stored state 5 with arriving state 1 and equal fields is a duplicate, but arriving
	 * state 4 is not.
	 */
	boolean isDuplicateMessage(MessageDTO message, MessageDTO existingRecord){
		if(existingRecord == null || !existingRecord.isEqualsTo(message))
			return false;
		boolean isImApiDuplicate = message.typedDTO.isInstanceOf(MessageTypeImApiDTO.class) 
				&& stringUtils.areXAndYEqual(existingRecord.message_uuid, message.message_uuid);
		if(isImApiDuplicate) return true;
		/* draft/regular message with same ids and contents */
		if(!isPendingState(message) && existingRecord.message_state >= message.message_state
				&& existingRecord.updated_datetime == message.updated_datetime 
				&& stringUtils.areXAndYEqual(message.content, existingRecord.content))
			return true;
		return false;
	}
	
	/**
	 * States 0 and 4 count as pending; storeNewMessage treats them as cancellations rather than
	 * storing them.
	 */
	private static boolean isPendingState(MessageDTO record){
		return record.message_state == 0
			|| record.message_state == 4;
	}
	
	private boolean isFromUser(MessageDTO message, String userUuid){
		return stringUtils.areXAndYEqual(message.from_uuid, userUuid);
	}
	
	/**
	 * Messages in state 0 or 1 and below are returned untouched. Others get personalised_action
	 * reset, and their attachment list is rebuilt to keep only attachments that still have a URL
	 * after enrichment. Posts from other members lose sent_list, and the message is depleted.
	 */
	void sanitizeMessageAttachments(MessageDTO message){
		
		if(message.message_state <= 1)
			return;
		
		message.personalised_action = 0;
		
		/* message clean for attachments */
		MessageTypedDTO typedDTO = message.typedDTO;
		if(typedDTO.attachment_list != null && typedDTO.attachment_list.size() > 0){
			IGenericList positiveList = platformFactory.newList();
			for(AttachmentDTO attachment : typedDTO.attachment_list){
					
				// Each attachment is reset to a fresh download-pending state, named by its uuid
				// with no local path, before it is enriched.
				AttachmentEnricher.doServerUrlUuidBugFix(attachment, message.message_uuid);
				attachment.attachment_name = attachment.attachment_uuid;
				attachment.attachment_path = null;
				attachment.effective_from_time = platformFactory.newDateTime().getTimeInMilliseconds();
				attachment.sync_state = AttachmentDTO.SYNC_STATE_YET_TO_SYNC;
				attachment.sync_type = AttachmentDTO.SYNC_TYPE_DOWNLOAD;
				attachment.third_party_sync_handle = null;
				attachment.callByUserInteraction = false;
				AttachmentEnricher.enrich(attachment);
					
				if(attachment.attachment_url != null)
					positiveList.add(attachment);
			}
			// An all-invalid input leaves an empty list rather than null.
			typedDTO.setattachment_list(positiveList);
		}
		
		if(typedDTO.isInstanceOf(MessageTypePostDTO.class)){
			MessageTypePostDTO post = (MessageTypePostDTO)message.typedDTO;
			boolean fromCurrentUser = isFromUser(message, ActiveSessionManager.getInstance().getCurrentContext().user.member_uuid);
			if(!fromCurrentUser){
				post.sent_list = null;
			}
		}
		
		MessageTypeEnricher.depleteMessageDTO(message);
	}
	
	/**
	 * Returns false only for an orphan reply or a stale state 1 message. Pending states cancel the
	 * sender's typing messages and still return true.
	 */
	boolean storeNewMessage(MessageDTO newMessage, MessagingDAOFactory daoFactory, int policy){
		
		if(!isPendingState(newMessage)){
			
			boolean orphanMessage = false;
			if(newMessage.parent_message_uuid != null){
				/**
				 * not storing orphan messages
				 */
				MessagingDAOFactory readDaoFactory = (MessagingDAOFactory)platformFactory.getDAOFactory();
				// A reply whose parent cannot be found is treated as an orphan and refused.
				orphanMessage = TopicModel.getInstance().findParentMessage(newMessage, readDaoFactory) == null;
			}
			if(orphanMessage){
				MessageLoader.getInstance().applyTransactionState("Arrived_OrphanRegularMessage", policy);
				return false;
			}
			
			// State 1 messages keep their state and start disconnect tracking for the sender. For
			// example, with a start of 1,000,000, a message created at 879,999 is refused.
			if(newMessage.message_state == 1){
				/* messages created more than two minutes before the given start time are not stored */
				if(newMessage.created_datetime < (sessionStartTime - 120000L))
					return false;
				ActiveSessionManager.getInstance().startListeningDisconnectedInterestAbout(newMessage.from_uuid);
			}else{
				ActiveSessionManager.getInstance().stopListeningDisconnectedInterestAbout(newMessage.from_uuid);
				// Every other non-pending state is stored as received (STATUS_RECEIVED_OR_UNREAD).
				newMessage.message_state = MessageDTO.STATUS_RECEIVED_OR_UNREAD;
			}
			
			newMessage.received_datetime = platformFactory.newDateTime().getTimeInMilliseconds();
			
			// Any existing record with this uuid is deleted first, so the createRecord call below
			// does not meet an earlier copy of a received message.
			if(newMessage.message_state == MessageDTO.STATUS_RECEIVED_OR_UNREAD){
				daoFactory.getMessageDAO().deleteRecordByIdAndPublish(newMessage.message_uuid, 2, false, false);
				MessageLoader.getInstance().storeMessageWithState(newMessage, policy);
			}
			
			daoFactory.getMessageDAO().createRecord(newMessage, 2);
			
			
			// The multipart list is loaded after createRecord, so the new head is already in
			// storage; enrichment failures are printed and do not change the result.
			if(MessageModel.getInstance().isMultipartHeadMessage(newMessage)){
				/* multipart message transient content */
				newMessage.setmultipart_message_list(daoFactory.getMessageDAO().
						getMultipartMessageList(newMessage.message_uuid));
				try{
					MessageTypeEnricher.enrichMultipartMessage(newMessage);
				}catch(RuntimeException ve){
					ve.printStackTrace();
				}
			}
		
		}else{
			MessageLoader.getInstance().applyTransactionState("Arrived_CancelledRegularMessage", policy);
			// Typing messages from this sender in this topic are removed, and disconnect tracking
			// for the sender stops.
			daoFactory.getMessageDAO().deleteTypingMessagesFromUser(newMessage.from_uuid, newMessage.topic_uuid);
			ActiveSessionManager.getInstance().stopListeningDisconnectedInterestAbout(newMessage.from_uuid);
		}
		return true;
	}

	/**
	 * Returns null when there is no listener or the topic is not found. Callers use that null to
	 * skip the broadcast and the ack.
	 */
	private TopicDTO publishTopicUpdate(MessageDTO arrivedMessage, MessageDTO inbox, 
			boolean belongsToCurrentContext, IMqttMessageIOListener listener, ConversationContext context){
		
		TopicDTO topicInOutbound = listener != null ? listener.getTopicByDeepSearch(arrivedMessage.topic_uuid) : null;
		if(topicInOutbound != null){
			TopicEnricher.enrichLatestMessage(topicInOutbound, inbox);
			/* 
			 * update topic in conversation context if it belongs to the current context
			 */
			
			if(belongsToCurrentContext){
				// Only topics in the current context update the context and raise a latest-message
				// change event; the out-message pool is updated either way.
				context.withTopic(topicInOutbound);
				platformFactory.getEventBus().publish(new ContextualTopicChangedEvent(topicInOutbound, ContextualTopicChangedEvent.CHANGE_TYPE_LATEST_MESSAGE));
			}
			
			OutMessagePool.getInstance().updateTopic(topicInOutbound);
			
		}
		
		return topicInOutbound;
	}
	
	/**
	 * All MqttDebug output in this class is gated on a debug build.
	 */
	private boolean isDebugEnabled(){
		return platformFactory.getBuildInfo().isDebugBuild();
	}
}
