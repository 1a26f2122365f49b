/*
 * Sends member updates and member-list reads through the shared net request queue and applies the
 * read results locally. fireUpdateMemberRequest queues its request at once, while
 * fireReadMemberListRequest posts a FetchMemberListJob whose execute refreshes sync timings and
 * then queues the read. onSuccess routes each response by the request's CRUD type. An update only
 * publishes a NetResponseProcessingCompletedEvent. A read is parsed into MemberListSyncInDTO and
 * posted as a MemberSyncResultJob, which stores the sync time, applies each member change through
 * the member DAO and then publishes the event; a body that fails to parse goes to
 * onDataContractViolation instead.
 */
package com.velrodor.messenger.sync.gateways;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.job.BgAsyncJob;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.SyncGateway;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.dtos.SyncEntitiesDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberListSyncInDTO;

import java.util.UUID;

public class MemberSyncGateway extends SyncGateway
{
	public static final String CLASS_NAME = MemberSyncGateway.class.getName();

	/**
	 * Both URLs come from generateEndPoint; READ_MEMBER_LIST_URL is also the key handed to
	 * updateSyncTimingsFromLocal before a read and to updateSyncTimingsFromRemote after it.
	 */
	private static final String READ_MEMBER_LIST_URL = generateEndPoint("/messenger/members");
	private static final String UPDATE_MEMBER_URL = generateEndPoint("/messenger/member/update");

	/**
	 * Resolved once per gateway in a field initializer, so the mobile platform factory must
	 * already return a MessagingDAOFactory when the constructor runs, or the cast fails.
	 */
	private MessagingDAOFactory mDataAccessObjectFactory = (MessagingDAOFactory) MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory();


	public MemberSyncGateway(INetRequestQueue queue, IPeriodicPollingPool periodicPollingPool)
	{
		super(queue,periodicPollingPool);
	}

	/**
	 * CRUDType UPDATE sends the response to onMemberUpdateSuccess. ResponseType is left empty, so the
	 * update response body is never parsed here.
	 */
	public void fireUpdateMemberRequest(MemberDTO memberDTO)
	{
		NetRequestDTO netRequestDTO = new NetRequestDTO();

		// Each call gets a fresh random UniqueId, so two updates for the same member become two
		// separate queue entries.
		netRequestDTO.UniqueId = UUID.randomUUID().toString();
		netRequestDTO.CreatedDateTime = System.currentTimeMillis();
		netRequestDTO.DelegateClassName = this.getClass().getName();
		netRequestDTO.CRUDType = NetRequestDTO.CRUD_OPERATION_UPDATE;
		netRequestDTO.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
		netRequestDTO.NetworkOperationType = 1;
		netRequestDTO.RequestString = JSONUtils.toJson(memberDTO);
		netRequestDTO.IsPersistable = true;
		netRequestDTO.IsSynchronousRequest = 1;
		netRequestDTO.Priority = 0;
		netRequestDTO.RetryLimitOnFailure = 5;
		netRequestDTO.TreatAnyKindOfResponseAsSuccess = 0;
		netRequestDTO.RequestType = MemberDTO.CLASS_NAME;
		// ContainedObjectUniqueId is the constant class name, not the member's id, so every
		// update's completion event carries the same value and listeners cannot tell updates apart
		// by it.
		netRequestDTO.ContainedObjectUniqueId = MemberDTO.CLASS_NAME;
		netRequestDTO.ResponseType = "";
		// Subscribes to failure types given as comma-separated text, split on the second argument.
		netRequestDTO.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5",",");
		netRequestDTO.Url = UPDATE_MEMBER_URL;

		mNetRequestQueue.addNetRequest(netRequestDTO);
	}

	public void fireReadMemberListRequest(SyncEntitiesDTO dto)
	{
		// The read is not built here: the dto goes into a FetchMemberListJob that is posted, and
		// its execute later calls fireReadMemberListRequestInternal with it.
		new FetchMemberListJob(this,dto).post();
	}


	private final class FetchMemberListJob extends BgAsyncJob
	{
		private MemberSyncGateway gateway;
		private SyncEntitiesDTO dto;

		private FetchMemberListJob(MemberSyncGateway gateway, SyncEntitiesDTO dto)
		{
			this.gateway = gateway;
			this.dto = dto;
		}

		@Override
		public final void execute()
		{
			gateway.fireReadMemberListRequestInternal(dto);
		}
	}

	private void fireReadMemberListRequestInternal(SyncEntitiesDTO dto)
	{
		// Runs before the dto is serialized below, so anything this call writes into dto becomes
		// part of RequestString; the same string is parsed back in
		// onDataContractSatisfiedInternal.
		updateSyncTimingsFromLocal(dto, READ_MEMBER_LIST_URL);

		NetRequestDTO netRequestDTO = new NetRequestDTO();

		netRequestDTO.UniqueId = UUID.randomUUID().toString();
		netRequestDTO.CreatedDateTime = System.currentTimeMillis();
		netRequestDTO.DelegateClassName = this.getClass().getName();
		netRequestDTO.CRUDType = NetRequestDTO.CRUD_OPERATION_READ;
		netRequestDTO.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
		netRequestDTO.NetworkOperationType = 1;
		netRequestDTO.RequestString = JSONUtils.toJson(dto);
		netRequestDTO.IsPersistable = true;
		netRequestDTO.IsSynchronousRequest = 1;
		netRequestDTO.Priority = 1;
		netRequestDTO.RetryLimitOnFailure = 5;
		netRequestDTO.TreatAnyKindOfResponseAsSuccess = 0;
		netRequestDTO.RequestType = SyncEntitiesDTO.CLASS_NAME;
		netRequestDTO.ContainedObjectUniqueId = MemberDTO.CLASS_NAME;
		netRequestDTO.ResponseType = MemberListSyncInDTO.CLASS_NAME;
		netRequestDTO.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5",",");
		netRequestDTO.Url = READ_MEMBER_LIST_URL;

		mNetRequestQueue.addNetRequest(netRequestDTO);
	}

	@Override
	public void onSuccess(NetResponseDTO mProcessedResultDTO)
	{
		// CRUD types other than read and update are ignored. super.onSuccess is called only on the
		// read path, and there only after the body has parsed.
		switch(mProcessedResultDTO.NetRequest.CRUDType)
		{
			case NetRequestDTO.CRUD_OPERATION_READ:
			{
				onReadMemberListSuccess(mProcessedResultDTO);
				break;
			}

			case NetRequestDTO.CRUD_OPERATION_UPDATE:
			{
				onMemberUpdateSuccess(mProcessedResultDTO);
				break;
			}

			default:
			{
				break;
			}
		}
	}

	private void onMemberUpdateSuccess(NetResponseDTO mProcessedResultDTO)
	{
		NetResponseProcessingCompletedEvent netResProcCompEvent = new NetResponseProcessingCompletedEvent();

		netResProcCompEvent.mRequestType = mProcessedResultDTO.NetRequest.RequestType;
		netResProcCompEvent.mContainedObjectUniqueId = mProcessedResultDTO.NetRequest.ContainedObjectUniqueId;
		netResProcCompEvent.mProcessedResultDTO = mProcessedResultDTO;

		// The event carries the raw NetResponseDTO, since the update body is never parsed.
		PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(netResProcCompEvent);
	}



	public void onReadMemberListSuccess(NetResponseDTO mProcessedResultDTO)
	{
		try
		{
			new String(mProcessedResultDTO.Response);
			// Any exception while parsing skips super.onSuccess and the result job and goes to
			// onDataContractViolation instead.
			MemberListSyncInDTO memberListSyncInDTO = (MemberListSyncInDTO) JSONUtils.toDataObject(mProcessedResultDTO.Response, MemberListSyncInDTO.class.getName());

			super.onSuccess(mProcessedResultDTO);

			onDataContractSatisfied(mProcessedResultDTO, memberListSyncInDTO);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();

			onDataContractViolation(mProcessedResultDTO);
		}
	}

	protected void onDataContractSatisfied(NetResponseDTO mProcessedResultDTO, MemberListSyncInDTO memberListSyncInDTO)
	{
		// Being protected, this can be overridden; here the parsed list is handed to a posted
		// MemberSyncResultJob.
		new MemberSyncResultJob(this, mProcessedResultDTO, memberListSyncInDTO).post();

	}

	private void onDataContractSatisfiedInternal(NetResponseDTO mProcessedResultDTO, MemberListSyncInDTO memberListSyncInDTO)
	{
		// Stored first, so the member sync time advances even if recovering the request below
		// fails.
		mDataAccessObjectFactory.getMemberDAO().writeFlag_syncDateTime(memberListSyncInDTO.last_synced_datetime);

		try
		{
			// The original SyncEntitiesDTO is recovered by parsing the request's RequestString
			// again; a failure is only printed and the member list is still applied.
			updateSyncTimingsFromRemote((SyncEntitiesDTO) JSONUtils.toDataObject(mProcessedResultDTO.NetRequest.RequestString.getBytes(), SyncEntitiesDTO.CLASS_NAME), READ_MEMBER_LIST_URL, memberListSyncInDTO.last_synced_datetime);
		}

		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		if(memberListSyncInDTO.member_list != null)
		{

			for(MemberDTO memberDTO : memberListSyncInDTO.member_list)
			{
				// Only the first character decides the action: "C" creates, "U" updates, "D"
				// deletes by member_uuid, and anything else is skipped. A null or empty
				// CRUDOperation throws here, which stops the loop and the event;
				// MemberSyncResultJob catches it.
				char crudOperation = memberDTO.CRUDOperation.charAt(0);

				// Marked for download before the DAO write, so the stored record carries that sync
				// type.
				if(memberDTO.member_image_attachment != null)
					memberDTO.member_image_attachment.sync_type = AttachmentDTO.SYNC_TYPE_DOWNLOAD;


				switch(crudOperation)
				{
					case 'C':
					{
						mDataAccessObjectFactory.getMemberDAO().createRecord(memberDTO);
						break;
					}

					case 'U':
					{
						mDataAccessObjectFactory.getMemberDAO().updateRecord(memberDTO);
						break;
					}

					case 'D':
					{
						mDataAccessObjectFactory.getMemberDAO().deleteRecordById(memberDTO.member_uuid);
						break;
					}

					default:
					{
						break;
					}
				}
			}
		}

		NetResponseProcessingCompletedEvent netResProcCompEvent = new NetResponseProcessingCompletedEvent();

		netResProcCompEvent.mRequestType = mProcessedResultDTO.NetRequest.RequestType;
		netResProcCompEvent.mContainedObjectUniqueId = mProcessedResultDTO.NetRequest.ContainedObjectUniqueId;
		// Unlike the update event, this one carries the parsed MemberListSyncInDTO, not the
		// NetResponseDTO.
		netResProcCompEvent.mProcessedResultDTO = memberListSyncInDTO;

		PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(netResProcCompEvent);
	}

	private final class MemberSyncResultJob extends BgAsyncJob
	{
		private MemberSyncGateway gateway;
		NetResponseDTO response;
		MemberListSyncInDTO result;

		MemberSyncResultJob(MemberSyncGateway gateway, NetResponseDTO response, MemberListSyncInDTO result)
		{
			this.gateway = gateway;
			this.response = response;
			this.result = result;
		}

		@Override
		public final void execute()
		{
			// Exceptions are printed and swallowed, so a failure midway leaves earlier DAO writes
			// in place and publishes no completion event.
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
}
