package com.velrodor.falcontrack.sync.gateways;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.storage.KeyValueStore;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.dtos.SyncEntitiesDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.falcontrack.domain.geofence.CustomNodeListResponseProcessor;
import com.velrodor.falcontrack.droid.SetupApis;
import com.velrodor.falcontrack.sync.FTSyncGateway;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.EntityListSyncInDTO;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.sync.enricher.FTEntityStore;
import com.velrodor.falcontrack.util.CalendarResolver;
import com.velrodor.messenger.domain.subscriptions.HttpMemberStateProcessor;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;

import java.util.Iterator;

/**
 * The Class EntityListSyncGateway
 */
public class EntityListSyncGateway extends FTSyncGateway {

	public static final String CLASS_NAME = EntityListSyncGateway.class
			.getName();
	private FalconTrackDAOFactory mDataAccessObjectFactory;

	/**
	 * This url also keys the local and remote sync timings.
	 */
	public static final String READ_ENTITY_LIST_URL = generateEndPoint("/mydata");

	/**
	 * Instantiates a new entity list sync gateway
	 * 
	 * @param netRequestQueue
	 *            the net request queue
	 * @param pollingPool
	 *            the polling pool
	 */
	public EntityListSyncGateway(INetRequestQueue netRequestQueue,
			IPeriodicPollingPool pollingPool) {
		super(netRequestQueue, pollingPool);
		// The platform DAO factory must be a FalconTrackDAOFactory, or this cast throws at
		// construction.
		mDataAccessObjectFactory = (FalconTrackDAOFactory) MobilePlatformFactoryLocator
				.getMobilePlatformFactory().getDAOFactory();
	}

	/**
	 * Fire a list sync request.
	 * 
	 * @param syncEntitiesDTO
	 *            the sync entities dto object that carries the local sync
	 *            timings
	 */
	public void fireEntityListSyncRequest(SyncEntitiesDTO syncEntitiesDTO) {
		// Must run before the DTO is serialized below, or the request body carries the old
		// timings.
		updateSyncTimingsFromLocal(syncEntitiesDTO, READ_ENTITY_LIST_URL);

		NetRequestDTO netRequest = new NetRequestDTO();
		netRequest.UniqueId = PlatformFactoryLocator.getPlatformFactory()
				.getUUIDGenerator().getRandomUUID();
		netRequest.CreatedDateTime = System.currentTimeMillis();
		netRequest.DelegateClassName = getClass().getName();
		netRequest.CRUDType = NetRequestDTO.CRUD_OPERATION_READ;
		netRequest.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
		netRequest.NetworkOperationType = 1;
		netRequest.RequestString = JSONUtils.toJson(syncEntitiesDTO);
		netRequest.IsPersistable = true;
		// Flagged synchronous at priority 1. Failures are retried up to five times and are not
		// treated as success.
		netRequest.IsSynchronousRequest = 1;
		netRequest.Priority = 1;
		netRequest.RetryLimitOnFailure = 5;
		netRequest.TreatAnyKindOfResponseAsSuccess = 0;
		netRequest.RequestType = SyncEntitiesDTO.CLASS_NAME;
		// Set to the class name, so every entity list request carries the same id. It is copied
		// into the completion event for listeners.
		netRequest.ContainedObjectUniqueId = SyncEntitiesDTO.CLASS_NAME;
		netRequest.ResponseType = EntityListSyncInDTO.CLASS_NAME;
		// Subscribes to failure types 1 to 5, given as a comma separated list.
		netRequest.setCSVRepresentationOfSubscribedFailureTypeNotifyingList(
				"1,2,3,4,5", ",");
		netRequest.Url = READ_ENTITY_LIST_URL;
		mNetRequestQueue.addNetRequest(netRequest);
	}

	/**
	 * This callback is invoked when a request succeeds; read requests are
	 * handled by onReadEntityListSuccess.
	 * 
	 * @param netResponse
	 *            the net response
	 */
	@Override
	public void onSuccess(NetResponseDTO netResponse) {
		if (netResponse.NetRequest.CRUDType == NetRequestDTO.CRUD_OPERATION_READ) {
			onReadEntityListSuccess(netResponse);
		}
	}

	/**
	 * Invoked when the entity list is successfully read from the server.
	 * Parses the response and hands it to onDataContractSatisfied, or to
	 * onDataContractViolation when it cannot be parsed.
	 * 
	 * @param netResponse
	 *            , the net response
	 */
	public void onReadEntityListSuccess(NetResponseDTO netResponse) {
		try {
			new String(netResponse.Response);
			EntityListSyncInDTO mProcessedResultDTO = (EntityListSyncInDTO) JSONUtils
					.toDataObject(netResponse.Response,
							EntityListSyncInDTO.class.getName());
			// Runs only after parsing succeeds. A parse failure goes to onDataContractViolation
			// instead.
			super.onSuccess(netResponse);

			onDataContractSatisfied(netResponse, mProcessedResultDTO);
		} catch (Exception ex) {
			ex.printStackTrace();
			// this is when onSuccess is notified but data is garbled
			// which violates the contract
			onDataContractViolation(netResponse);
		}
	}

	/**
	 * Invoked when the response was parsed; stores the user, members, geos,
	 * groups and client lists, updates the sync timings and publishes a
	 * completion event.
	 * 
	 * @param netResponse
	 *            , the net response
	 * @param mProcessedResultDTO
	 *            , the processed result dto
	 */
	@SuppressWarnings("unchecked")
	protected void onDataContractSatisfied(NetResponseDTO netResponse,
			EntityListSyncInDTO mProcessedResultDTO) {

		// Store the user related information
		if (mProcessedResultDTO.user_info != null) {
			UserDTO userDTO = mProcessedResultDTO.user_info;
			CalendarResolver.getInstance().resolveTo(CalendarResolver.RESOLVE_TO_SYSTEM);
			userDTO.app_feature_list = 3;
			if (userDTO.image_attachment != null) {
				userDTO.image_attachment.sync_type = AttachmentDTO.SYNC_TYPE_DOWNLOAD;
				// drop an attachment that has no url
				if (userDTO.image_attachment.attachment_url == null) {
					userDTO.image_attachment = null;
				}
			}
			mDataAccessObjectFactory.getLookUpDAO(UserDTO.CLASS_NAME, null)
					.write(mProcessedResultDTO.user_info, null);
			// Setup the various api gateway
			SetupApis setupApis = new SetupApis(
					MobilePlatformFactoryLocator.getMobilePlatformFactory()
							.getApplication());
			setupApis.setupOnUserAvailable(userDTO);
		}

		// Group and member state sync times are written even when no entity lists come back. The
		// geo sync time is written only when geo_node_list is present.
		mDataAccessObjectFactory.getGroupDAO()
				.writeFlag_last_synced_datetime(
						mProcessedResultDTO.last_synced_datetime);
		// also update this in the member state store
		mDataAccessObjectFactory.getMemberStateDAO()
				.writeFlag_syncDateTime(
						mProcessedResultDTO.last_synced_datetime);

		// Only a positive version is stored. Zero or below leaves the stored value as it was.
		if (mProcessedResultDTO.terms_version > 0) {
			KeyValueStore.getInstance().putInt(
					"Flag_LATESET_TAC_VERSION",
					mProcessedResultDTO.terms_version);
		}

		// Member states are processed with the member list before the member records below are
		// written.
		if (mProcessedResultDTO.member_state_list != null) {
			new HttpMemberStateProcessor().process(
					mProcessedResultDTO.member_state_list,
					mProcessedResultDTO.member_list);
		}

		if (mProcessedResultDTO.member_list != null) {
			MemberDTO memberDto = null;
			for (Iterator<MemberDTO> memberIter = mProcessedResultDTO.member_list
					.iterator(); memberIter.hasNext();) {
				memberDto = memberIter.next();
				if (memberDto.member_image_attachment != null) {
					memberDto.member_image_attachment.sync_type = AttachmentDTO.SYNC_TYPE_DOWNLOAD;
					// drop an attachment that has no url
					if (memberDto.member_image_attachment.attachment_url == null) {
						memberDto.member_image_attachment = null;
					}
				}
				// The first letter of CRUDOperation picks the action, and any other letter is
				// skipped. A null or empty value throws here, which the caller catches and sends
				// to onDataContractViolation after the base onSuccess has already run.
				switch (memberDto.CRUDOperation.charAt(0)) {
				case 'C':
					mDataAccessObjectFactory.getMemberDAO().createRecord(
							memberDto);
					break;
				case 'U':
					mDataAccessObjectFactory.getMemberDAO().updateRecord(
							memberDto);
					break;
				case 'D':
					mDataAccessObjectFactory.getMemberDAO()
							.deleteRecordById(memberDto.member_uuid);
					break;
				}
			}
		}
		if (mProcessedResultDTO.geo_node_list != null) {
			CustomNodeListResponseProcessor jsonProcessor = new CustomNodeListResponseProcessor();
			// The processor returns groups at index 0 and geos at index 1. The casts below depend
			// on that order.
			IGenericList<Object> resultListList = jsonProcessor.process(
					mProcessedResultDTO.geo_node_list,
					mProcessedResultDTO.member_list);
			mProcessedResultDTO.geo_node_list = null;// get rid from strong ref
			IGenericList<GroupDTO> groupDataResultSetList = (IGenericList<GroupDTO>) resultListList
					.get(0);
			IGenericList<GeoDTO> geoDataResultSetList = (IGenericList<GeoDTO>) resultListList
					.get(1);

			mDataAccessObjectFactory.getGroupDAO()
					.writeFlag_last_synced_datetime(
							mProcessedResultDTO.last_synced_datetime);
			mDataAccessObjectFactory.getGeoDAO()
					.writeFlag_last_synced_datetime(
							mProcessedResultDTO.last_synced_datetime);
			// Geos are written before groups.
			if (geoDataResultSetList != null) {
				for (Iterator<GeoDTO> geoIter = geoDataResultSetList
						.iterator(); geoIter.hasNext();) {
					GeoDTO geoDTO = geoIter.next();
					switch (geoDTO.CRUDOperation.charAt(0)) {
					case 'C':
						mDataAccessObjectFactory.getGeoDAO().createRecord(
								geoDTO);
						break;
					case 'U':
						mDataAccessObjectFactory.getGeoDAO().updateRecord(
								geoDTO);
						break;
					case 'D':
						mDataAccessObjectFactory.getGeoDAO().deleteRecordById(
								geoDTO.geo_uuid);
						break;
					}
				}
			}

			if (groupDataResultSetList != null) {
				// now go through all the group list to inspect which are the
				// groups that require to
				// be updated, created or deleted.
				for (Iterator<GroupDTO> groupIter = groupDataResultSetList
						.iterator(); groupIter.hasNext();) {
					GroupDTO groupDTO = groupIter.next();
					switch (groupDTO.CRUDOperation.charAt(0)) {
					case 'C':
						mDataAccessObjectFactory.getGroupDAO().createRecord(
								groupDTO);
						break;
					case 'U':
						mDataAccessObjectFactory.getGroupDAO().updateRecord(
								groupDTO);
						break;
					case 'D':
						mDataAccessObjectFactory.getGroupDAO().deleteRecordById(
								groupDTO.group_uuid);
						break;
					}
				}
			}
		}
		// Client lists are updated whether or not geo_node_list is present.
		if (mProcessedResultDTO.user_client_list != null) {
			FTEntityStore
					.updateMultiTenantClientList(mProcessedResultDTO.user_client_list);
		}
		if (mProcessedResultDTO.client_member_team_list != null) {
			FTEntityStore
					.updateClientMemberList(mProcessedResultDTO.client_member_team_list);
		}

		// all entities are stored, so update the sync times
		try {
			// Timings are recovered by parsing the original request body again. If that fails, the
			// error is only printed, the timings stay unchanged and the event below is still
			// published.
			SyncEntitiesDTO syncEntitiesDTO = (SyncEntitiesDTO) JSONUtils
					.toDataObject(
							netResponse.NetRequest.RequestString.getBytes(),
							SyncEntitiesDTO.CLASS_NAME);
			updateSyncTimingsFromRemote(syncEntitiesDTO, READ_ENTITY_LIST_URL,
					mProcessedResultDTO.last_synced_datetime);
		} catch (Exception jsonex) {
			jsonex.printStackTrace();
		}

		NetResponseProcessingCompletedEvent itemResponseProcessedEvent = new NetResponseProcessingCompletedEvent();
		itemResponseProcessedEvent.mRequestType = netResponse.NetRequest.RequestType;
		itemResponseProcessedEvent.mContainedObjectUniqueId = netResponse.NetRequest.ContainedObjectUniqueId;
		itemResponseProcessedEvent.mProcessedResultDTO = mProcessedResultDTO;
		// publish an event for any listeners to process data
		PlatformFactoryLocator.getPlatformFactory().getEventBus()
				.publish(itemResponseProcessedEvent);
	}
}
