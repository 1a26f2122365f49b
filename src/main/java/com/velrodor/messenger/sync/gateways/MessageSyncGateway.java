/*
 * Sends message create, delete and history-read requests through the shared net request queue and
 * turns read results into local sync state and pub-sub history. Create and delete requests are
 * queued at once; fireReadMessageListRequest posts a FetchMessageListJob that refreshes sync
 * timings and then queues a non-persistable asynchronous read. onSuccess routes by CRUD type:
 * create, update and delete publish a completion event, while a read body is parsed in two stages
 * into MessageListSyncInDTO and posted as a MessageSyncResultJob. That job stores the sync time,
 * splits the requested topics by whether the server reported last-arrived info and moves their
 * sync windows forward. It then passes messages to PubSubTransceiver or reports an empty response
 * to MessageLoader; a read that reaches five failures is also reported to MessageLoader.
 */
package com.velrodor.messenger.sync.gateways;

import com.google.gson.reflect.TypeToken;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.job.BgAsyncJob;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.SyncGateway;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.dtos.SyncEntitiesDTO;
import com.tortalia.mobile.sync.dtos.SyncEntityDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.messenger.domain.MessageLoader;
import com.velrodor.messenger.domain.PubSubTransceiver;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.LastMessageArrivedInfoDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.MessageListSyncInDTO;
import com.velrodor.messenger.sync.dtos.MessageListSyncInDTO2;

import java.util.Date;
import java.util.UUID;

public class MessageSyncGateway extends SyncGateway
{
	public static final String CLASS_NAME = MessageSyncGateway.class.getName();

	/**
	 * Public, unlike the other endpoints; it is also the key for both sync timing calls around a
	 * read.
	 */
	public static final String READ_MESSAGE_LIST_URL = generateEndPoint("/messages/read");
	private static final String CREATE_MESSAGE_LIST_URL = generateEndPoint("/messages/create");
	private static final String DELETE_MESSAGE_LIST_URL = generateEndPoint("/messages/delete");

	private MessagingDAOFactory mDataAccessObjectFactory = (MessagingDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();


	public MessageSyncGateway(INetRequestQueue queue, IPeriodicPollingPool periodicPollingPool)
	{
		super(queue,periodicPollingPool);
	}

	public void fireCreateMessageRequest(MessageListSyncInDTO messageListSync)
	{
		NetRequestDTO netRequestDTO = new NetRequestDTO();

		netRequestDTO.UniqueId = UUID.randomUUID().toString();
		netRequestDTO.CreatedDateTime = System.currentTimeMillis();
		netRequestDTO.DelegateClassName = this.getClass().getName();
		netRequestDTO.CRUDType = NetRequestDTO.CRUD_OPERATION_CREATE;
		netRequestDTO.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
		netRequestDTO.NetworkOperationType = 1;
		netRequestDTO.RequestString = JSONUtils.toJson(messageListSync);
		netRequestDTO.IsPersistable = true;
		netRequestDTO.IsSynchronousRequest = 1;
		netRequestDTO.Priority = 0;
		netRequestDTO.RetryLimitOnFailure = 5;
		netRequestDTO.TreatAnyKindOfResponseAsSuccess = 0;
		netRequestDTO.RequestType = MessageDTO.CLASS_NAME;
		// Uses the first message's uuid, so message_list must hold at least one entry; with
		// several messages only the first one's id reaches the completion event.
		netRequestDTO.ContainedObjectUniqueId = messageListSync.message_list.get(0).message_uuid;
		netRequestDTO.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5",",");
		netRequestDTO.Url = CREATE_MESSAGE_LIST_URL;

		mNetRequestQueue.addNetRequest(netRequestDTO);
	}

	public void fireDeleteMessageRequest(SyncEntityDTO syncEntity)
	{
		NetRequestDTO netRequestDTO = new NetRequestDTO();

		netRequestDTO.UniqueId = UUID.randomUUID().toString();
		netRequestDTO.CreatedDateTime = System.currentTimeMillis();
		netRequestDTO.DelegateClassName = this.getClass().getName();
		netRequestDTO.CRUDType = NetRequestDTO.CRUD_OPERATION_DELETE;
		netRequestDTO.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
		netRequestDTO.NetworkOperationType = 1;
		netRequestDTO.RequestString = JSONUtils.toJson(syncEntity);
		netRequestDTO.IsPersistable = true;
		netRequestDTO.IsSynchronousRequest = 1;
		netRequestDTO.Priority = 0;
		netRequestDTO.RetryLimitOnFailure = 5;
		netRequestDTO.TreatAnyKindOfResponseAsSuccess = 0;
		netRequestDTO.RequestType = SyncEntityDTO.CLASS_NAME;
		// Every delete shares this constant id, the class name plus "/delete", rather than an id
		// of the deleted message.
		netRequestDTO.ContainedObjectUniqueId = MessageDTO.CLASS_NAME + "/delete";
		netRequestDTO.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5",",");
		netRequestDTO.Url = DELETE_MESSAGE_LIST_URL;

		mNetRequestQueue.addNetRequest(netRequestDTO);
	}


	public void fireReadMessageListRequest(SyncEntitiesDTO dto)
	{
		// The dto is wrapped in a FetchMessageListJob and posted; its execute later calls
		// fireReadMessageListRequestInternal.
		new FetchMessageListJob(this,dto).post();
	}

	private final class FetchMessageListJob extends BgAsyncJob
	{
		private MessageSyncGateway gateway;
		private SyncEntitiesDTO dto;

		private FetchMessageListJob(MessageSyncGateway gateway, SyncEntitiesDTO dto)
		{
			this.gateway = gateway;
			this.dto = dto;
		}

		@Override
		public final void execute()
		{
			gateway.fireReadMessageListRequestInternal(dto);
		}
	}

	private void fireReadMessageListRequestInternal(SyncEntitiesDTO dto)
	{
		// Runs before serialization, so whatever it writes into dto goes into RequestString, which
		// the response path parses back to learn the requested topics.
		updateSyncTimingsFromLocal(dto, READ_MESSAGE_LIST_URL);


		NetRequestDTO netRequestDTO = new NetRequestDTO();

		netRequestDTO.UniqueId = UUID.randomUUID().toString();
		netRequestDTO.CreatedDateTime = System.currentTimeMillis();
		netRequestDTO.DelegateClassName = this.getClass().getName();
		netRequestDTO.CRUDType = NetRequestDTO.CRUD_OPERATION_READ;
		netRequestDTO.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
		netRequestDTO.NetworkOperationType = 1;
		netRequestDTO.RequestString = JSONUtils.toJson(dto);
		// Unlike the member-list read, this request is not persistable and is queued as
		// asynchronous (IsSynchronousRequest 0).
		netRequestDTO.IsPersistable = false;
		netRequestDTO.IsSynchronousRequest = 0;
		netRequestDTO.Priority = 1;
		netRequestDTO.RetryLimitOnFailure = 5;
		netRequestDTO.TreatAnyKindOfResponseAsSuccess = 0;
		netRequestDTO.RequestType = SyncEntitiesDTO.CLASS_NAME;
		netRequestDTO.ContainedObjectUniqueId = MessageDTO.CLASS_NAME;
		netRequestDTO.ResponseType = MessageListSyncInDTO2.CLASS_NAME;
		netRequestDTO.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5",",");
		netRequestDTO.Url = READ_MESSAGE_LIST_URL;

		mNetRequestQueue.addNetRequest(netRequestDTO);
	}

	@Override
	protected void onPreparedFailureDTO(NetResponseDTO mProcessedResultDTO, FailureResponseDTO preparedFailureDTO)
	{
		super.onPreparedFailureDTO(mProcessedResultDTO, preparedFailureDTO);

		// The base handling runs first. The read branch fires only when failureCount is exactly 5,
		// matching RetryLimitOnFailure: a count of 4 does nothing, 5 recovers the SyncEntitiesDTO
		// from RequestString and calls onFailedAfterRetryAttempts, and counts past 5 would not
		// call it again.
		if(preparedFailureDTO.failureCount == 5 && mProcessedResultDTO.NetRequest.CRUDType == NetRequestDTO.CRUD_OPERATION_READ)
		{
			try
			{
				SyncEntitiesDTO dto = (SyncEntitiesDTO) JSONUtils.toDataObject(mProcessedResultDTO.NetRequest.RequestString.getBytes(), SyncEntitiesDTO.CLASS_NAME);

				MessageLoader.getInstance().onFailedAfterRetryAttempts(dto);
			}

			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onSuccess(NetResponseDTO mProcessedResultDTO)
	{
		System.out.println("CacheDebug : GetDebug : HistoryFetchDebug : MessageSyncGateway : onSuccess");

		// Reads call super.onSuccess inside onReadMessageListSuccess only after parsing; create,
		// update and delete call it here before publishing. Any other CRUD type is ignored.
		switch(mProcessedResultDTO.NetRequest.CRUDType)
		{
			case NetRequestDTO.CRUD_OPERATION_READ:
			{
				onReadMessageListSuccess(mProcessedResultDTO);
				break;
			}

			case NetRequestDTO.CRUD_OPERATION_CREATE:
			case NetRequestDTO.CRUD_OPERATION_UPDATE:
			case NetRequestDTO.CRUD_OPERATION_DELETE:
			{
				super.onSuccess(mProcessedResultDTO);
				onMessageCUDSuccess(mProcessedResultDTO);
				break;
			}

			default:
			{
				break;
			}
		}
	}

	private void onMessageCUDSuccess(NetResponseDTO mProcessedResultDTO)
	{
		NetResponseProcessingCompletedEvent netResProcCompEvent = new NetResponseProcessingCompletedEvent();

		// The event carries the raw NetResponseDTO; ContainedObjectUniqueId is the first message's
		// uuid for creates and the fixed delete id for deletes.
		netResProcCompEvent.mRequestType = mProcessedResultDTO.NetRequest.RequestType;
		netResProcCompEvent.mContainedObjectUniqueId = mProcessedResultDTO.NetRequest.ContainedObjectUniqueId;
		netResProcCompEvent.mProcessedResultDTO = mProcessedResultDTO;

		PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(netResProcCompEvent);
	}

	public void onReadMessageListSuccess(NetResponseDTO mProcessedResultDTO)
	{
		try
		{
			long startTime = System.currentTimeMillis();

			// Two-stage parse: the outer DTO first, then each message_list_array element into its
			// own MessageDTO. One bad element, or a missing array, throws and sends the whole
			// response to onDataContractViolation.
			MessageListSyncInDTO2 messageListSyncInDTO2 = (MessageListSyncInDTO2) JSONUtils.toDataObject(mProcessedResultDTO.Response, MessageListSyncInDTO2.class.getName());

			IGenericList<MessageDTO> message_list = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();

			for(int i=0; i < messageListSyncInDTO2.message_list_array.length; i++)
			{
				message_list.add(JSONUtils.toDataObject(messageListSyncInDTO2.message_list_array[i], MessageDTO.class));
			}

			// Repackaged into MessageListSyncInDTO so the result job and event listeners see a
			// typed message list alongside last_message_arrived_list and last_synced_datetime.
			MessageListSyncInDTO messageListSyncInDTO = new MessageListSyncInDTO();

			messageListSyncInDTO.message_list = message_list;
			messageListSyncInDTO.last_message_arrived_list = messageListSyncInDTO2.last_message_arrived_list;
			messageListSyncInDTO.last_synced_datetime = messageListSyncInDTO2.last_synced_datetime;

			// Measures only the parsing above, before super.onSuccess and posting the job.
			long timeTakenforParsing = System.currentTimeMillis() - startTime;

			super.onSuccess(mProcessedResultDTO);

			onDataContractSatisfied(mProcessedResultDTO, messageListSyncInDTO);

			System.out.println("CacheDebug : GetDebug : HistoryFetchDebug : time taken " + timeTakenforParsing +"ms. for " + messageListSyncInDTO.message_list.size());
		}

		catch (Exception ex)
		{
			ex.printStackTrace();

			onDataContractViolation(mProcessedResultDTO);
		}
	}

	private IGenericList<MessageDTO> toDataObjectList(String messageListJson)
	{
		return (IGenericList<MessageDTO>) JSONUtils.toObject(messageListJson, new TypeToken<IGenericList<MessageDTO>>() {}.getType());
	}

	/**
	 * Being protected, this can be overridden; here the result is handed to a posted
	 * MessageSyncResultJob.
	 */
	protected void onDataContractSatisfied(NetResponseDTO mProcessedResultDTO, MessageListSyncInDTO messageListSyncInDTO)
	{
		new MessageSyncResultJob(this, mProcessedResultDTO, messageListSyncInDTO).post();
	}

	private final class MessageSyncResultJob extends BgAsyncJob
	{
		private MessageSyncGateway gateway;
		NetResponseDTO response;
		MessageListSyncInDTO result;

		MessageSyncResultJob(MessageSyncGateway gateway, NetResponseDTO response, MessageListSyncInDTO result)
		{
			this.gateway = gateway;
			this.response = response;
			this.result = result;
		}

		@Override
		public final void execute()
		{
			// Exceptions are printed and swallowed, so a failure midway publishes no completion
			// event.
			try
			{
				gateway.onDataContractSatisfiedInternal(response, result);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void onDataContractSatisfiedInternal(NetResponseDTO mProcessedResultDTO, MessageListSyncInDTO messageListSyncInDTO)
	{
		// Stored first, so the message sync time advances even when the later steps fail.
		mDataAccessObjectFactory.getMessageDAO().writeFlag_syncDateTime(messageListSyncInDTO.last_synced_datetime);

		// Last-arrived info keyed by topic_path; updateSyncEntities looks entities up by their
		// url, so both must hold the same topic path.
		IGenericMap<String, LastMessageArrivedInfoDTO> urlArrivedInfoMap = PlatformFactoryLocator.getPlatformFactory().newMap();

		if(messageListSyncInDTO.last_message_arrived_list != null && messageListSyncInDTO.last_message_arrived_list.size() > 0)
		{
			for(LastMessageArrivedInfoDTO entityDTO : messageListSyncInDTO.last_message_arrived_list)
			{
				urlArrivedInfoMap.put(entityDTO.topic_path, entityDTO);
			}
		}
		// index 0: topics with last-arrived info, index 1: topics without
		IGenericList<IGenericList<String>> topicLists = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();

		// Stays null if RequestString cannot be parsed; topicLists then stays empty too, so the
		// message branch below relies on updateSyncEntities having added both lists, and the empty
		// branch hands null to onEmptyResponse.
		SyncEntitiesDTO entitiesDTO = null;

		try
		{
			entitiesDTO = (SyncEntitiesDTO) JSONUtils.toDataObject(mProcessedResultDTO.NetRequest.RequestString.getBytes(), SyncEntitiesDTO.CLASS_NAME);

			updateSyncEntities(urlArrivedInfoMap, entitiesDTO, messageListSyncInDTO, topicLists);
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}

		// A non-empty list goes to the transceiver with the known and unknown topics; a null or
		// empty list is reported to MessageLoader with the requested entities.
		if(messageListSyncInDTO.message_list != null
				&& messageListSyncInDTO.message_list.size() > 0)
		{
			PubSubTransceiver pubSubTransceiver = (PubSubTransceiver) MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication().newOrGetPubSubTransceiver();

			pubSubTransceiver.onHistoryMessageSync(topicLists.get(0), topicLists.get(1), messageListSyncInDTO.message_list);
		}
		else
		{
			MessageLoader.getInstance().onEmptyResponse(entitiesDTO);
		}

		NetResponseProcessingCompletedEvent netResProcCompEvent = new NetResponseProcessingCompletedEvent();

		netResProcCompEvent.mRequestType = mProcessedResultDTO.NetRequest.RequestType;
		netResProcCompEvent.mContainedObjectUniqueId = mProcessedResultDTO.NetRequest.ContainedObjectUniqueId;
		// The event carries the repackaged MessageListSyncInDTO rather than the raw response.
		netResProcCompEvent.mProcessedResultDTO = messageListSyncInDTO;

		PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(netResProcCompEvent);
	}

	/**
	 * Splits the requested entities into known topics, present in the last-arrived map, and
	 * unknown ones, adjusts known entities in place, then pushes the updated entities to the
	 * remote sync timings. topicLists must arrive empty: known is added first and unknown second,
	 * which is the index order onDataContractSatisfiedInternal reads.
	 */
	private void updateSyncEntities(IGenericMap<String, LastMessageArrivedInfoDTO> lastMessageArrivedMap, SyncEntitiesDTO entitiesDTO, MessageListSyncInDTO messageListDto, IGenericList<IGenericList<String>> topicLists)
	{
		Date fromDate = null;
		Date toDate = null;

		// Taken from the first entity before the loop and used for all entities in the timing
		// update, so entity_list must be non-empty.
		long sync_to_date = entitiesDTO.entity_list.get(0).sync_to_datetime;

		IGenericList<String> unknownTopics = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
		IGenericList<String> knownTopics = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
		topicLists.add(knownTopics);
		topicLists.add(unknownTopics);

		for (SyncEntityDTO entityDTO : entitiesDTO.entity_list)
		{
			// These dates only feed the log line and are taken before any adjustment, so the log
			// shows the requested from time.
			fromDate = new Date(entityDTO.sync_from_datetime);
			toDate = new Date(entityDTO.sync_to_datetime);


			LastMessageArrivedInfoDTO dto = lastMessageArrivedMap.get(entityDTO.url);

			if(dto == null)
			{
				unknownTopics.add(entityDTO.url);
			}
			else
			{
				knownTopics.add(entityDTO.url);

				entityDTO.last_synced_item_uuid = dto.last_msg_id;
				long messageArrivedTime = dto.last_msg_arrived;

				// sync_from_datetime only moves forward: from 1000 with arrival 1500 becomes 1500,
				// from 2000 with arrival 1500 stays 2000, from 0 takes the arrival time, and an
				// arrival of 0 or less changes nothing.
				if(messageArrivedTime > 0)
				{
					if (entityDTO.sync_from_datetime == 0 || entityDTO.sync_from_datetime < messageArrivedTime)
					{
						entityDTO.sync_from_datetime = messageArrivedTime;
					}
				}

				Date fromDateAdjusted = new Date(messageArrivedTime);

				System.out.println("FetchDebug : AckDebug : HistoryFetchDebug : response - from " + fromDate +" to " + toDate + " with adjusted from time " + fromDateAdjusted + " fetched " + messageListDto.message_list.size());
			}
		}

		// The entities, now with adjusted from times and last item ids, are passed along with the
		// first entity's to time.
		updateSyncTimingsFromRemote(entitiesDTO, READ_MESSAGE_LIST_URL, sync_to_date);
	}

}
