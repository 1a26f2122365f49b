/*
 * Registers or unregisters this device with the GCM registry by building a persistable network
 * request from a GcmRegistrySyncOutDTO and sending it through the platform sync adapter. The two
 * fire methods set the same fields except CRUDType and ContainedObjectUniqueId. When the sync
 * layer later reports success, onSuccess switches on the CRUDType stored in the request and
 * publishes a completion event on the platform event bus.
 */
package com.tortalia.mobile.sync.gateways;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.SyncGateway;
import com.tortalia.mobile.sync.dtos.GcmRegistrySyncOutDTO;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;

import java.util.UUID;

public class GcmRegistrySyncGateway extends SyncGateway {

	public static final String CLASS_NAME = GcmRegistrySyncGateway.class.getName();
	private static final String TAG = "GcmRegistrySyncGateway";
	/**
	 * These values go into ContainedObjectUniqueId, so event subscribers can tell a registration
	 * result from an unregistration result even though onSuccess handles both the same way.
	 */
	public static final String GCM_REGISTRY_OBJ = "GcmRegistry";
	public static final String GCM_UNREGISTRY_OBJ = "GcmUnRegistry";
	
	public GcmRegistrySyncGateway(INetRequestQueue netRequestQueue, IPeriodicPollingPool periodicPollingPool) {
		super(netRequestQueue, periodicPollingPool); 
	}

	public void fireDeviceRegistrationIdRequest(GcmRegistrySyncOutDTO dto) {
		NetRequestDTO request_dto = new NetRequestDTO();
		
		// A new random id is made on every call, so firing twice with the same dto queues two
		// separate requests.
		request_dto.UniqueId = UUID.randomUUID().toString();
		request_dto.CreatedDateTime = System.currentTimeMillis();
		request_dto.DelegateClassName = this.getClass().getName();
		
		// onSuccess routes on this type: create here and delete for unregistration. Both end in the same
		// handler.
		request_dto.CRUDType = NetRequestDTO.CRUD_OPERATION_CREATE;
		
		request_dto.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
		request_dto.NetworkOperationType = 1;
		request_dto.RequestString = JSONUtils.toJson(dto);
		request_dto.IsPersistable = true;
		request_dto.IsSynchronousRequest = 0;
		request_dto.Priority = 0;

		// RetryLimitOnFailure caps retries at 5.
		request_dto.RetryLimitOnFailure = 5;
		request_dto.TreatAnyKindOfResponseAsSuccess = 0;
		
		request_dto.RequestType = GcmRegistrySyncOutDTO.CLASS_NAME;
		request_dto.ContainedObjectUniqueId = GCM_REGISTRY_OBJ;
		request_dto.ResponseType = "";
		
		request_dto.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
		// dto must not be null, because its url field is read here as the request target.
		request_dto.Url = dto.url;
		
		// The request goes through the platform sync adapter, not the queue passed to the
		// constructor.
		MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter().fireNetRequest(request_dto);
	}

	public void fireDeviceUnRegistrationIdRequest(GcmRegistrySyncOutDTO dto) {
		NetRequestDTO request_dto = new NetRequestDTO();
		
		request_dto.UniqueId = UUID.randomUUID().toString();
		request_dto.CreatedDateTime = System.currentTimeMillis();
		request_dto.DelegateClassName = this.getClass().getName();
		
		request_dto.CRUDType = NetRequestDTO.CRUD_OPERATION_DELETE;
		
		request_dto.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
		request_dto.NetworkOperationType = 1;
		request_dto.RequestString = JSONUtils.toJson(dto);
		request_dto.IsPersistable = true;
		request_dto.IsSynchronousRequest = 0;
		request_dto.Priority = 0;

		request_dto.RetryLimitOnFailure = 5;
		request_dto.TreatAnyKindOfResponseAsSuccess = 0;
		
		request_dto.RequestType = GcmRegistrySyncOutDTO.CLASS_NAME;
		// GCM_UNREGISTRY_OBJ marks this request as an unregistration, since the response handler
		// is shared with registration.
		request_dto.ContainedObjectUniqueId = GCM_UNREGISTRY_OBJ;
		request_dto.ResponseType = "";
			
		request_dto.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
		request_dto.Url = dto.url;
		
		MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter().fireNetRequest(request_dto);
	}
	
	@Override
	public void onSuccess(NetResponseDTO dto) {
		// The base class handles the response first. A CRUDType other than create or delete
		// publishes no event.
		super.onSuccess(dto);
		switch (dto.NetRequest.CRUDType) {
		case NetRequestDTO.CRUD_OPERATION_CREATE: {
			onGcmRegistryUpdateSyncSuccess(dto);
			break;
		}
		case NetRequestDTO.CRUD_OPERATION_DELETE: {
			onGcmRegistryUpdateSyncSuccess(dto);
			break;
		}
		}
	}
	
	/**
	 * The raw NetResponseDTO is published unparsed, and subscribers can match on mRequestType,
	 * which holds GcmRegistrySyncOutDTO.CLASS_NAME.
	 */
	private void onGcmRegistryUpdateSyncSuccess(NetResponseDTO netResponse) {
		NetResponseProcessingCompletedEvent northBoundEvent = new NetResponseProcessingCompletedEvent();
		northBoundEvent.mRequestType = netResponse.NetRequest.RequestType;
		northBoundEvent.mContainedObjectUniqueId = netResponse.NetRequest.ContainedObjectUniqueId;
		northBoundEvent.mProcessedResultDTO = netResponse;
		northBoundEvent.processingStats = netResponse.NetRequest.Stats;
		PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(northBoundEvent);
	}
}
