/*
 * Keeps the queue of outgoing messages for a singleton pool, mirrors it into EntityStore, and
 * feeds it to MessageModel.sendMessage in list order. Public calls and bus events only post async
 * jobs, and each job body runs under the shared lock. AddListJob, AddMessageJob, RemoveMessageJob
 * and ProcessJob load the list from the store on first use. loadMessages drops entries in state 1
 * or below from memory, links multipart parts to their heads and subscribes the pool to bus
 * events. Most jobs end with sendPending, and each pass ends at the first entry still in flight or
 * the first entry it hands on.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.collection.ISynchronizedList;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.eventbus.IEventSubscriber;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.util.PrimitiveBox;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.job.BgAsyncJob;
import com.tortalia.mobile.job.IOAsyncJob;
import com.tortalia.mobile.sync.IPubSubTransceiver;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.events.NetRequestSyncProgressEvent;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.tortalia.mobile.sync.events.NetworkAvailabilityEvent;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.OutMessageDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.enricher.EntityStore;
import com.velrodor.messenger.sync.enricher.MessageTypeEnricher;

public class OutMessagePool extends DataObject implements IEventSubscriber
{
	public final static String CLASS_NAME = "com.velrodor.messenger.domain.OutMessagePool";
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Created when the class loads. The private constructor leaves messages null, so the first job
	 * that loads the list also triggers the event subscriptions.
	 */
	private static transient OutMessagePool instance = new OutMessagePool();
	
	public static OutMessagePool getInstance() {
		return instance;
	}
	
	/**
	 * Every job body synchronizes on this object, so list changes and send passes from different
	 * job threads do not interleave.
	 */
	private final transient Object lock = new Object();
	
	
	/**
	 * Stays null until loadMessages runs. After that it holds the queue in send order, and list
	 * positions are the indices handed to EntityStore.
	 */
	IGenericList<OutMessageDTO> messages;
	
	private transient IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
	private transient IStringUtils stringUtils = platformFactory.getStringUtils();
	
	private OutMessagePool() {
	}

	/**
	 * Appends the entry and persists it with the new last index, so for appended entries the store
	 * index matches the list position.
	 */
	private void addMessage(OutMessageDTO msg) {
		messages.add(msg);
		EntityStore.updateOutMessageDTO(msg, messages.size() - 1);
	}

	/**
	 * Overwrites position i both in memory and in the store.
	 */
	private void replaceMessage(OutMessageDTO msg, int i) {
		messages.replace(msg, i);
		EntityStore.updateOutMessageDTO(msg, i);
	}

	/**
	 * Removes by equality from the list and the store. Later entries shift down one place in
	 * memory.
	 */
	private void removeMessage(OutMessageDTO msg) {
		messages.remove(msg);
		EntityStore.removeOutMessageDTO(msg);
	}

	/**
	 * Replaces the list with the stored one and rebuilds multipart links. Example: stored [H
	 * (head, state above 1), P1 (part index 1, multipart uuid = H's uuid), Q (state 1)] gives
	 * staleMsgList [Q], staleMpmMap {H's uuid: [P1]} and freshMsgList [H]. P1 then takes H's state
	 * and becomes H's part list, and Q is dropped from memory.
	 */
	private void loadMessages() {
		messages = EntityStore.loadOutMessageDTOList();
		
		IGenericList<OutMessageDTO> staleMsgList = platformFactory.newList(); 
		IGenericMap<String,IGenericList<MessageDTO>> staleMpmMap = platformFactory.newMap();
		IGenericList<MessageDTO> freshMsgList= platformFactory.newList();
		
		for (OutMessageDTO msg : messages) {
			// Entries in state 1 or below count as stale. They are only collected here and removed
			// after all three loops.
			if(msg.messageDTO.message_state <= 1) {
				staleMsgList.add(msg);
			} else {
				// Entries with a positive part index are parts. They are grouped under
				// multipart_message_uuid, which the head loop below looks up by a head's
				// message_uuid.
				if(msg.messageDTO.multipart_message_index > 0) {
					IGenericList<MessageDTO> mpmMessageList = staleMpmMap.get(msg.messageDTO.multipart_message_uuid);
					if(mpmMessageList == null) {
						mpmMessageList = platformFactory.newList();
						staleMpmMap.put(msg.messageDTO.multipart_message_uuid, mpmMessageList);
					}
					mpmMessageList.add(msg.messageDTO);
					
					MessageTypeEnricher.enrichMessageDTO(msg.messageDTO);
				} else {
					freshMsgList.add(msg.messageDTO);
				}
			}
		}
		
		// Each head gets its collected parts, and those parts inherit the head's state. A head
		// with no stored parts gets an empty list. Non-head messages are only enriched.
		for(MessageDTO freshMsg : freshMsgList) {
			if(MessageModel.getInstance().isMultipartHeadMessage(freshMsg)) {
				IGenericList<MessageDTO> mpmMessageList = staleMpmMap.get(freshMsg.message_uuid);
				if(mpmMessageList != null) {
					for(MessageDTO msg : mpmMessageList) {
						msg.message_state = freshMsg.message_state;
					}
					freshMsg.setmultipart_message_list(mpmMessageList);
				} else {
					freshMsg.setmultipart_message_list(platformFactory.newList());
				}
			}
			MessageTypeEnricher.enrichMessageDTO(freshMsg);
		}
		
		for(OutMessageDTO msg : staleMsgList) {
			messages.remove(msg);
		}

		
		// Subscriptions are made only here. loadMessages runs only while messages is null, so the
		// pool receives no events until a job has loaded the list.
		platformFactory.getEventBus().subscribe(NetworkAvailabilityEvent.CLASS_NAME, this);
		platformFactory.getEventBus().subscribe(PubSubConnectivityEvent.CLASS_NAME, this);
		
		platformFactory.getEventBus().subscribe(FailureResponseDTO.CLASS_NAME, this);
		platformFactory.getEventBus().subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
		platformFactory.getEventBus().subscribe(NetRequestSyncProgressEvent.CLASS_NAME, this);
	}

	/**
	 * Builds a debug line from the preview, the state label, the head position and the processing
	 * flag. For a part whose head is set, the position is whatever indexOf returns for a wrapper
	 * of the head, so -1 when the head is not queued.
	 */
	private String describeMessage(OutMessageDTO msg) {
		String preview = MessageModel.getInstance().getPreview(msg.messageDTO);
		String state = MessageDTO.getStateLabel(msg.messageDTO.message_state);
		
		boolean isProcessing = msg.isProcessing;
		
		String headDetails;
		if(msg.messageDTO.multipart_message_index > 0) {
			if(msg.messageDTO.multipart_head_message == null) {
				headDetails = "HNF";
			} else {
				headDetails = "my head at " + messages.indexOf(new OutMessageDTO(msg.topicDTO, msg.messageDTO.multipart_head_message));
			}
		} else {
			headDetails = "Im the head";
		}
		
		return preview + " with " + state + " and " + headDetails + ", processing? " + isProcessing;
	}

	/**
	 * Public entry points only post jobs. The work happens later, on the job thread, under the
	 * lock.
	 */
	public void addList(IGenericList<OutMessageDTO> msgList) {
		new AddListJob(msgList).post();
	}
	
	public void add(OutMessageDTO msg) {
		new AddMessageJob(msg).post();
	}
	
	public void remove(OutMessageDTO msg) {
		new RemoveMessageJob(msg).post();
	}
	
	public void process() {
		new ProcessJob().post();
	}
	
	/**
	 * Does nothing while the list is not loaded or is empty, so this call applies the changed
	 * topic only to entries already in memory.
	 */
	final void updateTopic(TopicDTO topicDTO) {
		if(messages == null || messages.size() == 0) return;
		
		new TopicUpdateJob(topicDTO).post();
	}
	
	/**
	 * Each incoming entry replaces an equal queued entry in place or is appended, has isProcessing
	 * cleared, and is saved through MessageModel. One send pass follows the whole list.
	 */
	private void storeMessages(IGenericList<OutMessageDTO> msgList) {
		if(messages == null) loadMessages();

		int idx;
		for(OutMessageDTO msg : msgList) {
			idx = messages.indexOf(msg);

			// Cleared so that a re-added entry is not taken by sendPending as already in flight.
			msg.isProcessing = false;		

			if(idx >= 0) {
				replaceMessage(msg, idx);
			} else {
				addMessage(msg);
			}			

			MessageModel.getInstance().saveMessage(msg.topicDTO, msg.messageDTO);

			// Only entries flagged addNotify publish MessageSendingEvent.
			if(msg.addNotify) {
				MessageDTO notifyMessage = msg.messageDTO;
				
				if(msg.messageDTO.multipart_message_index > 0) {
					// For a part, the event carries its head message, while the queued entry
					// keeps the part itself.
					notifyMessage = msg.messageDTO.multipart_head_message;
				}
				
				platformFactory.getEventBus().publish(new MessageSendingEvent(notifyMessage));
			}
		}
		sendPending();
	}

	/**
	 * Walks the queue from the front, so entries are handled in list order. The pass does nothing
	 * while the list is empty or the sync adapter reports no network.
	 */
	private void sendPending() {
		if(messages == null) loadMessages();
		if(messages.size() == 0) return;
		
		if(!platformFactory.getSyncAdapter().isNetworkAvailable()) return; 

		OutMessageDTO msg;
		// i advances only for kept entries, because after removeMessage the next entry moves into
		// position i. Example: [A marked removed, B] removes A, and B is then read at position 0.
		for(int i=0; i<messages.size(); ) {
			msg = messages.get(i);
			
			if(msg.isRemoved) {
				removeMessage(msg);
				continue;
			} else {
				i++;
			}
			
			// This flag is set to 1 for STATUS_SEND_WAITING_FOR_USER_INTERACTION entries below. Such
			// entries are handed on once and then skipped until markMessageSending or the
			// STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD branch of AddMessageJob resets the flag
			// to 0.
			if(msg.messageDTO.fire_only_once_for_state == 1) continue;
			
			// One entry in flight blocks the whole queue. The pass returns instead of skipping it,
			// so later entries wait until some path clears isProcessing.
			if(msg.isProcessing) {
				if(platformFactory.getBuildInfo().isDebugBuild()) {
					System.out.println("MqttDebug : OutDebug : processing-ignoring : " + msg.messageDTO);
				}
				return;
			}
			
			if(platformFactory.getBuildInfo().isDebugBuild()) {
				System.out.println("MqttDebug : OutDebug : StoreDebug : processing : " + describeMessage(msg));
			}

			// Set before any state handling, so that a later pass stops at this entry.
			msg.isProcessing = true;

			// typedDTO must be present for the attachment check further down.
			if(msg.messageDTO.typedDTO == null) {
				MessageTypeEnricher.enrichMessageDTO(msg.messageDTO);
			}
			
			// This call can reach markMessageSending, which calls sendPending again on the same
			// thread while the lock is held. Java monitors are reentrant, so this does not block.
			// A changed state means that nested pass has already handled this entry.
			int stateBeforeCheck = msg.messageDTO.message_state;
			handleAwaitingAttachment(msg.messageDTO);
			if(msg.messageDTO.message_state != stateBeforeCheck) return;

			boolean isMessageSendable = true;
			
			int messageState = msg.messageDTO.message_state;
			// Any other state leaves the pool here, both in memory and in the store.
			// The same entry is still checked below and may still be sent.
			if(messageState != MessageDTO.STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD && messageState != MessageDTO.STATUS_SEND_WAITING_FOR_USER_INTERACTION) {
				// isRemoved records whether the in-memory removal actually found the entry.
				msg.isRemoved = messages.remove(msg);
				EntityStore.removeOutMessageDTO(msg);
			} else if(msg.messageDTO.message_state == MessageDTO.STATUS_SEND_WAITING_FOR_USER_INTERACTION) {
				// Persisted at its current position so the flag survives a reload.
				msg.messageDTO.fire_only_once_for_state = 1;
				EntityStore.updateOutMessageDTO(msg, messages.indexOf(msg));
			}
			
			// a message is held back while any of its attachments is not yet synced
			MessageDTO messageDTO = msg.messageDTO;
			if(messageDTO.message_state == MessageDTO.STATUS_SEND_WAITING && messageDTO.typedDTO.attachment_list != null) {
				// PrimitiveBox gives the anonymous callback a final, mutable holder. Any
				// attachment whose sync_state is not SYNC_STATE_SYNCED sets it to 1.
				final PrimitiveBox<Integer> hasAwaitingAttachment = new PrimitiveBox<>();
				hasAwaitingAttachment.value = 0;
				messageDTO.typedDTO.synchronizedAttachmentList.foreach(new ISynchronizedList.LoopItemCallback() {

					@Override
					public final boolean item(Object o) {
						AttachmentDTO attachment = (AttachmentDTO) o;
						if(attachment.sync_state != AttachmentDTO.SYNC_STATE_SYNCED) {
							hasAwaitingAttachment.value = 1;
							return true;
						}
						
						return false;
					}
				});
				
				if(hasAwaitingAttachment.value == 1) {
					isMessageSendable = false;
				}
			}
			
			// Only STATUS_SEND_WAITING entries with unsynced attachments are held back. Every
			// other entry reaching this point, including the two waiting states kept in the pool,
			// goes to MessageModel.sendMessage and ends the pass.
			if(isMessageSendable) {
				MessageModel.getInstance().sendMessage(msg.topicDTO, msg.messageDTO);
				return;
			} else {
				// A held-back entry is not sent. Its state is neither of the kept states, so it
				// already left the pool above. In debug builds it is compared with the stored
				// record fetched by getRecord with 2, and the pass ends.
				MessageDTO msgDTODb = ((MessagingDAOFactory)platformFactory.getDAOFactory()).getMessageDAO()
						.getRecord(msg.messageDTO.message_uuid, 2);
				if(platformFactory.getBuildInfo().isDebugBuild()) {
					String error = "OutMessagePool Error : invalid message trying to send "
							+ " same in db ? " 
							+ msg.messageDTO.content.equals(msgDTODb.content)
							+ " -- " + msg.messageDTO.content
							+ " but DB is having " + msgDTODb.content;

					System.out.println("MqttDebug : " + error);
				}
				return;
			}
		}
	}

	/**
	 * Touches no queue state directly. Attachment responses and failures go through
	 * handleAttachmentResponse, progress reports post AttachmentProgressJob, and connectivity
	 * events lead to process().
	 */
	@Override
	public void onEvent(IEvent event) {
		if(event.isInstanceOf(NetResponseProcessingCompletedEvent.class)) {
			NetResponseProcessingCompletedEvent responseEvent = (NetResponseProcessingCompletedEvent)event;
			if(stringUtils.areXAndYEqual(responseEvent.mRequestType, AttachmentDTO.CLASS_NAME)) {
				handleAttachmentResponse((AttachmentDTO)responseEvent.mProcessedResultDTO);
			}
		} else if(event.isInstanceOf(FailureResponseDTO.class)) {
			FailureResponseDTO failureEvent = (FailureResponseDTO)event;
			// No-network failures are ignored. Other failures for attachments are handled the same
			// way as a completed response.
			if(failureEvent.type != FailureResponseDTO.ERROR_TYPE_NO_NETWORK 
					&&  failureEvent.dataObject != null && failureEvent.dataObject.isInstanceOf(AttachmentDTO.class)) {
				handleAttachmentResponse((AttachmentDTO)failureEvent.dataObject);
			}
		} else if(event.isInstanceOf(NetRequestSyncProgressEvent.class)) {
			NetRequestSyncProgressEvent progressEvent = (NetRequestSyncProgressEvent)event;
			if(stringUtils.areXAndYEqual(progressEvent.mRequestType, AttachmentDTO.CLASS_NAME)) {
				AttachmentDTO attachmentDTO = (AttachmentDTO)progressEvent.mProcessedResultDTO;
				// Only attachment progress reports that carry a tagList are acted on, and of those
				// only progressState 5.
				if(attachmentDTO.tagList == null) return;

				if(progressEvent.progressState == 5) {
					new AttachmentProgressJob(attachmentDTO).post();
				}
			} 
		} else if(event.isInstanceOf(PubSubConnectivityEvent.class)) {
			PubSubConnectivityEvent connectivityEvent = (PubSubConnectivityEvent)event;
			
			// The transceiver is fetched for every connectivity event. So isConnected can start a
			// pass even when the event itself reports another state.
			IPubSubTransceiver pubSubTransceiver = platformFactory.getApplication().newOrGetPubSubTransceiver();

			// A pass runs when the event reports CONNECTED or when the transceiver is already
			// connected.
			if((connectivityEvent != null && connectivityEvent.state == PubSubTransceiver.CONNECTION_STATE_CONNECTED)
				|| pubSubTransceiver.isConnected()) {
				process();
			}
		}
	}

	/**
	 * Filters on the calling thread. AttachmentResponseJob repeats the same checks under the lock
	 * before acting.
	 */
	private void handleAttachmentResponse(AttachmentDTO attachmentDTO) {
		if(attachmentDTO.attachmentOfEntity == null) return; 
		if(!attachmentDTO.attachmentOfEntity.isInstanceOf(MessageDTO.class)) return;
		
		new AttachmentResponseJob(attachmentDTO).post();
	}
	
	/**
	 * Called from sendPending and AttachmentResponseJob while the lock is held. It may change the
	 * message state and start a nested pass through markMessageSending or markMessageAwaiting.
	 */
	private void handleAwaitingAttachment(MessageDTO msg) {
		if(msg.message_state != MessageDTO.STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD) return;

		MessageModel messageModel = MessageModel.getInstance();
		// A ready message goes straight to STATUS_SEND_WAITING. Otherwise an attachment awaiting
		// the user (sync_state 1, or SYNC_FAILED) moves the message to
		// STATUS_SEND_WAITING_FOR_USER_INTERACTION; attachments yet to sync or syncing leave it
		// as it is, to be uploaded when it is sent.
		if(messageModel.isReadyToSend(msg)) {
			markMessageSending(msg);
			return;
		}
		
		// Set to 1 by any attachment in the resolved typed DTO's list whose sync_state is 1 or
		// SYNC_FAILED.
		final PrimitiveBox<Integer> hasAwaitingAttachment = new PrimitiveBox<>();
		hasAwaitingAttachment.value = 0;
		messageModel.getResolvedTypedDTO(msg).synchronizedAttachmentList.foreach(new ISynchronizedList.LoopItemCallback() {

			@Override
			public final boolean item(Object o) {
				AttachmentDTO attachment = (AttachmentDTO) o;
				if(attachment.sync_state == 1 || attachment.sync_state == AttachmentDTO.SYNC_STATE_SYNC_FAILED) {
					hasAwaitingAttachment.value = 1;
					return true;
				}
				
				return false;
			}
		});
		
		boolean isAttachmentMessageAwaitingForUserInteraction = (hasAwaitingAttachment.value == 1);
		
		System.out.println("OutDebug : sav isAttachmentMessageAwaitingForUserInteraction? " + isAttachmentMessageAwaitingForUserInteraction);

		if(isAttachmentMessageAwaitingForUserInteraction) {
			markMessageAwaiting(msg);
		} 
	}

	/**
	 * Moves the first entry with this uuid, and for a head also its queued parts, to
	 * STATUS_SEND_WAITING with the fire-once flag cleared. A send pass follows only if an entry
	 * was found.
	 */
	private void markMessageSending(MessageDTO msg) {
		boolean isMessageSending = false;
		
		for(OutMessageDTO outMsg : messages) {		
			if(!stringUtils.areXAndYEqual(msg.message_uuid, outMsg.messageDTO.message_uuid)) continue;

			msg.message_state = MessageDTO.STATUS_SEND_WAITING;
			msg.fire_only_once_for_state = 0;
			// The passed object replaces the queued one, so the next pass sees the new state on
			// this entry.
			outMsg.messageDTO = msg;
			outMsg.isProcessing = false;

			isMessageSending = true;

			// For a head, each part found in the pool is reset the same way, and the head is then
			// moved right after the last part reset. Example: removing H from [H, P1, P2, X] gives
			// [P1, P2, X]. P2 is at 1, so H goes in at 2, giving [P1, P2, H, X], and the next pass
			// reaches the parts before the head.
			if(MessageModel.getInstance().isMultipartHeadMessage(msg)) {
				final OutMessageDTO firstOutMsg = outMsg; 
				final PrimitiveBox<OutMessageDTO> lastOutMsgMarked = new PrimitiveBox<>(null);
				msg.synchronizedMpmList.foreach(new ISynchronizedList.LoopItemCallback() {

					@Override
					public final boolean item(Object o) {
						MessageDTO mpmMsg = (MessageDTO) o;
						OutMessageDTO outMsgItem = new OutMessageDTO(firstOutMsg.topicDTO, mpmMsg);
						
						int msgIdx = messages.indexOf(outMsgItem); 
						if(msgIdx >= 0) {
							outMsgItem = messages.get(msgIdx);
							
							mpmMsg.message_state = MessageDTO.STATUS_SEND_WAITING;
							mpmMsg.fire_only_once_for_state = 0;
							outMsgItem.messageDTO = mpmMsg;
							outMsgItem.isProcessing = false;

							lastOutMsgMarked.value = outMsgItem;
							EntityStore.updateOutMessageDTO(outMsgItem, msgIdx - 1);
						}
						
						return false;
					}
				});
				
				if(lastOutMsgMarked.value != null) {
					messages.remove(outMsg);
					messages.add(messages.indexOf(lastOutMsgMarked.value) + 1, outMsg);
				}
			} 

			// Persisted after any move, with the head's final position.
			EntityStore.updateOutMessageDTO(outMsg, messages.indexOf(outMsg));
			break;
		}
		
		// This nested pass runs while the caller still holds the lock; see the reentrancy note in
		// sendPending.
		if(isMessageSending) {
			sendPending();
		}
	}

	/**
	 * Uses the same lookup as markMessageSending but sets
	 * STATUS_SEND_WAITING_FOR_USER_INTERACTION. It leaves fire_only_once_for_state and the list
	 * order unchanged.
	 */
	private void markMessageAwaiting(MessageDTO msg) {
		boolean isMessageFound = false;
		
		for(OutMessageDTO outMsg : messages) {		
			if(!stringUtils.areXAndYEqual(msg.message_uuid, outMsg.messageDTO.message_uuid)) continue;

			msg.message_state = MessageDTO.STATUS_SEND_WAITING_FOR_USER_INTERACTION;
			outMsg.messageDTO = msg;
			outMsg.isProcessing = false;

			isMessageFound = true;

			// Parts found in the pool take the same state, have isProcessing cleared and are
			// persisted at their own index. No reordering happens here.
			if(MessageModel.getInstance().isMultipartHeadMessage(msg)) {
				final OutMessageDTO firstOutMsg = outMsg; 
				msg.synchronizedMpmList.foreach(new ISynchronizedList.LoopItemCallback() {

					@Override
					public final boolean item(Object o) {
						MessageDTO mpmMsg = (MessageDTO) o;
						OutMessageDTO outMsgItem = new OutMessageDTO(firstOutMsg.topicDTO, mpmMsg);
						
						int msgIdx = messages.indexOf(outMsgItem); 
						if(msgIdx >= 0) {
							outMsgItem = messages.get(msgIdx);
							mpmMsg.message_state = MessageDTO.STATUS_SEND_WAITING_FOR_USER_INTERACTION;
							outMsgItem.messageDTO = mpmMsg;
							
							outMsgItem.isProcessing = false;
							EntityStore.updateOutMessageDTO(outMsgItem, msgIdx);
						}
						
						return false;
					}
				});
			}
			EntityStore.updateOutMessageDTO(outMsg, messages.indexOf(outMsg));
			break;
		}
		
		// As in markMessageSending, a pass follows only when an entry with the uuid was found.
		if(isMessageFound) {
			sendPending();
		}
	}

	/**
	 * Runs storeMessages under the lock as an IOAsyncJob. Its field named messages holds the
	 * incoming list and hides the pool's queue inside this class, while storeMessages itself works
	 * on the pool's queue.
	 */
	private final class AddListJob extends IOAsyncJob
	{
		private IGenericList<OutMessageDTO> messages;

		private AddListJob(IGenericList<OutMessageDTO> messages) {
			this.messages = messages;
		}

		@Override
		public final void execute() {
			synchronized (lock) {
				storeMessages(messages);
			}
		}
	}

	private final class AddMessageJob extends IOAsyncJob
	{
		private OutMessageDTO message;
		
		private AddMessageJob(OutMessageDTO message) {
			this.message = message;
			setLogTag("OutDebug : StoreDebug");
		}

		@Override
		public final void execute() {
			synchronized (lock) {
				if(messages == null) loadMessages();

				// A multipart message that is already being sent only has its queued entries
				// refreshed. STATUS_SEND_WAITING goes through markMessageSending,
				// STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD resets the head and its parts below,
				// and any other state is ignored.
				boolean isMultipartMessage = MessageModel.getInstance().isAlreadySendingMultipartMessage(message.messageDTO);
				if(isMultipartMessage) {
					if(message.messageDTO.message_state == MessageDTO.STATUS_SEND_WAITING) {
						markMessageSending(message.messageDTO);
						return;
					} else if(message.messageDTO.message_state == MessageDTO.STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD) {
						MessageDTO outMsgDTO = message.messageDTO;
						
						boolean isMessageFound = false;
						// Only the first entry with the uuid is updated: the message object is
						// swapped in and isProcessing is cleared. For a head, every queued part
						// returns to STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD with the fire-once
						// flag cleared. Unlike markMessageSending, the head keeps its list
						// position.
						for(OutMessageDTO outMsg : messages) {		
							if(!stringUtils.areXAndYEqual(outMsgDTO.message_uuid, outMsg.messageDTO.message_uuid)) continue;

							outMsg.messageDTO = outMsgDTO;
							outMsg.isProcessing = false;
							isMessageFound = true;

							if(MessageModel.getInstance().isMultipartHeadMessage(outMsgDTO)) {
								final OutMessageDTO firstOutMsg = outMsg; 
								final PrimitiveBox<OutMessageDTO> lastOutMsgMarked = new PrimitiveBox<>(null);
								outMsgDTO.synchronizedMpmList.foreach(new ISynchronizedList.LoopItemCallback() {

									@Override
									public final boolean item(Object o) {
										MessageDTO mpmMsg = (MessageDTO) o;
										OutMessageDTO outMsgItem = new OutMessageDTO(firstOutMsg.topicDTO, mpmMsg);
										
										int msgIdx = messages.indexOf(outMsgItem); 
										if(msgIdx >= 0) {
											outMsgItem = messages.get(msgIdx);
											
											mpmMsg.message_state = MessageDTO.STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD;
											mpmMsg.fire_only_once_for_state = 0;
											outMsgItem.messageDTO = mpmMsg;
											outMsgItem.isProcessing = false;

											lastOutMsgMarked.value = outMsgItem;
											
											EntityStore.updateOutMessageDTO(outMsgItem, msgIdx);
										}
										
										return false;
									}
								});
							} 
							EntityStore.updateOutMessageDTO(outMsg, messages.indexOf(outMsg));
							break;
						}

						// A pass follows only if an entry was found.
						if(isMessageFound) {
							sendPending();
						}
						return;
					}
					return;
				}
				isMultipartMessage = MessageModel.getInstance().isMultipartableMessage(message.messageDTO);
				if(isMultipartMessage) {
					// The head and its parts are stored the way addList stores a list, followed
					// by a send pass.
					storeMessages(MessageModel.getInstance().newMultipartOutMessage(message));
					return;
				}
				
				// Single messages are saved before they are queued, unlike storeMessages, which
				// saves after queueing. An equal entry is replaced in place, any other is
				// appended, and then a pass runs.
				MessageModel.getInstance().saveMessage(message.topicDTO, message.messageDTO);
				
				int idx = messages.indexOf(message);

				message.isProcessing = false;		

				if(idx >= 0) {
					replaceMessage(message, idx);
				} else {
					addMessage(message);
				}
							
				sendPending();
			}
		}

		/**
		 * Relies on describeMessage, which reads the pool's list, so the text reflects the queue
		 * at the time of the call.
		 */
		@Override
		public final String toString() {
			return "AddAsyncJob - " + describeMessage(message);
		}
	}

	/**
	 * Removes the entry from memory and store, then runs a pass. If the removed entry was the one
	 * in flight, the entry behind it can now go out.
	 */
	private final class RemoveMessageJob extends BgAsyncJob
	{
		private OutMessageDTO message;

		private RemoveMessageJob(OutMessageDTO message) {
			this.message = message;
		}

		@Override
		public final void execute() {
			synchronized (lock) {
				if(messages == null) loadMessages();

				removeMessage(message);

				sendPending();
			}
		}

	}

	/**
	 * Posted by process(), for example from onEvent on connectivity. sendPending loads the list
	 * itself when needed.
	 */
	private final class ProcessJob extends BgAsyncJob
	{
		private ProcessJob() {
		}

		@Override
		public final void execute() {
			synchronized (lock) {
				sendPending();
			}
		}
	}

	/**
	 * Copies the new topic onto every queued entry with the same topic_uuid and persists each at
	 * its position. i counts positions because the for-each loop gives none.
	 */
	private final class TopicUpdateJob extends BgAsyncJob
	{
		private TopicDTO topic;

		private TopicUpdateJob(TopicDTO topic) {
			this.topic = topic;
		}

		@Override
		public final void execute() {
			synchronized (lock) {
				int i = 0;
				for(OutMessageDTO msg : messages) {
					if(stringUtils.areXAndYEqual(msg.topicDTO.topic_uuid, topic.topic_uuid)) {
						msg.topicDTO = topic;
						EntityStore.updateOutMessageDTO(msg, i);
					}
					i++;
				}
			}
		}
	}

	/**
	 * Repeats the checks of handleAttachmentResponse under the lock, then passes the owning
	 * message to handleAwaitingAttachment. That method acts only in
	 * STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD.
	 */
	private final class AttachmentResponseJob extends BgAsyncJob
	{
		private AttachmentDTO attachment;

		private AttachmentResponseJob(AttachmentDTO attachment) {
			this.attachment = attachment;
		}

		@Override
		public final void execute() {
			synchronized (lock) {
				if(attachment.attachmentOfEntity == null) return; 
				if(!attachment.attachmentOfEntity.isInstanceOf(MessageDTO.class)) return;

				MessageDTO awaitingMsg = (MessageDTO)attachment.attachmentOfEntity;
				if(awaitingMsg == null) return;
					
				handleAwaitingAttachment(awaitingMsg);
			}
		}
	}
	
	/**
	 * Handles progress state 5 posted by onEvent for an attachment whose owner is a message.
	 */
	private final class AttachmentProgressJob extends BgAsyncJob
	{
		private AttachmentDTO attachment;

		private AttachmentProgressJob(AttachmentDTO attachment) {
			this.attachment = attachment;
		}

		@Override
		public final void execute() {
			synchronized (lock) {
				if(attachment.attachmentOfEntity == null) return; 
				if(!attachment.attachmentOfEntity.isInstanceOf(MessageDTO.class)) return;
	
				MessageDTO awaitingMsg = (MessageDTO)attachment.attachmentOfEntity;
				if(awaitingMsg == null) return;
				// Only messages waiting for attachments upload are promoted here.
				if(awaitingMsg.message_state != MessageDTO.STATUS_SEND_WAITING_FOR_ATTACHMENTS_UPLOAD) return;
	
				boolean isAwaitingMessageReady = false;
				// Only the first queued entry with the owner's uuid is handled, because both
				// branches below end in break.
				for(OutMessageDTO outMsg : messages) {
					if(!stringUtils.areXAndYEqual(awaitingMsg.message_uuid, outMsg.messageDTO.message_uuid)) continue;
	
					// When the attachment belongs to this message, the message and its queued
					// parts move to STATUS_SEND_WAITING_FOR_USER_INTERACTION and a send pass
					// follows. Otherwise the stored entries are only rewritten with the current
					// message objects, and no pass runs.
					if(MessageModel.getInstance().getResolvedTypedDTO(awaitingMsg).attachment_list.contains(attachment)) {
						isAwaitingMessageReady = true;
						awaitingMsg.message_state = MessageDTO.STATUS_SEND_WAITING_FOR_USER_INTERACTION;
						outMsg.messageDTO = awaitingMsg;
						outMsg.isProcessing = false;
	
						EntityStore.updateOutMessageDTO(outMsg, messages.indexOf(outMsg));
						
						if(MessageModel.getInstance().isMultipartHeadMessage(awaitingMsg)) {
							final OutMessageDTO firstOutMsg = outMsg; 
							awaitingMsg.synchronizedMpmList.foreach(new ISynchronizedList.LoopItemCallback() {
	
								@Override
								public final boolean item(Object o) {
									MessageDTO mpmMsg = (MessageDTO) o;
									OutMessageDTO outMsgItem = new OutMessageDTO(firstOutMsg.topicDTO, mpmMsg);
									
									int msgIdx = messages.indexOf(outMsgItem); 
									if(msgIdx >= 0) {
										outMsgItem = messages.get(msgIdx);
										mpmMsg.message_state = MessageDTO.STATUS_SEND_WAITING_FOR_USER_INTERACTION;
										outMsgItem.messageDTO = mpmMsg;
										
										outMsgItem.isProcessing = false;
										EntityStore.updateOutMessageDTO(outMsgItem, msgIdx);
									}
									
									return false;
								}
							});
						}
						break;
					}
	
					// In this branch the current message object replaces the queued one, for the
					// head and for its parts found in the pool. States and isProcessing stay as
					// they are.
					outMsg.messageDTO = awaitingMsg;
					EntityStore.updateOutMessageDTO(outMsg, messages.indexOf(outMsg));
					
					if(MessageModel.getInstance().isMultipartHeadMessage(awaitingMsg)) {
						final OutMessageDTO firstOutMsg = outMsg; 
						awaitingMsg.synchronizedMpmList.foreach(new ISynchronizedList.LoopItemCallback() {

							@Override
							public final boolean item(Object o) {
								MessageDTO mpmMsg = (MessageDTO) o;
								OutMessageDTO outMsgItem = new OutMessageDTO(firstOutMsg.topicDTO, mpmMsg);
								
								int msgIdx = messages.indexOf(outMsgItem); 
								if(msgIdx >= 0) {
									outMsgItem = messages.get(msgIdx);
									outMsgItem.messageDTO = mpmMsg;
									EntityStore.updateOutMessageDTO(outMsgItem, msgIdx);
								}
								
								return false;
							}
						});
					}
					break;
				}
	
				if(isAwaitingMessageReady) {
					sendPending();
				}
			}
		}
	}
}
