/*
 * Uploads log session lists. fireDumpLogSessionRequest turns the packet into JSON inside a
 * persistable create request and fires it through the mobile sync adapter. The response comes back
 * to onSuccess, which runs the base gateway logic first. It then publishes a completion event that
 * carries the response, the request's type and object id, and its stats.
 */
package com.tortalia.mobile.sync.gateways;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.SyncGateway;
import com.tortalia.mobile.sync.dtos.LogSessionListSyncOutDTO;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;

import java.util.UUID;

public class DumpLogSyncGateway extends SyncGateway {

	public static final String CLASS_NAME = "com.tortalia.mobile.sync.gateways.DumpLogSyncGateway";

	private final static String TAG = "DumpLogSyncGateway";

	public DumpLogSyncGateway(INetRequestQueue netRequestQueue, IPeriodicPollingPool pollingPool) {
		super(netRequestQueue, pollingPool);
		
	}
	
	/**
	 * Queues the packet as a persistable create request with a new UUID. The packet must not be null,
	 * because packet.url is read.
	 */
	public void fireDumpLogSessionRequest(LogSessionListSyncOutDTO packet) {
		NetRequestDTO netRequest = new NetRequestDTO();
		netRequest.UniqueId = UUID.randomUUID().toString();
		netRequest.CreatedDateTime = System.currentTimeMillis();
		netRequest.DelegateClassName = this.getClass().getName();
		netRequest.CRUDType = NetRequestDTO.CRUD_OPERATION_CREATE;
		netRequest.ClearCacheFlag  = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
		netRequest.NetworkOperationType = 1;
		netRequest.RequestString = JSONUtils.toJson(packet);
		netRequest.IsPersistable = true;
		// Asynchronous (0), with priority 0 and a limit of 5 retries on failure.
		netRequest.IsSynchronousRequest = 0;
		netRequest.Priority = 0;
		netRequest.RetryLimitOnFailure = 5;
		netRequest.TreatAnyKindOfResponseAsSuccess = 0;
		netRequest.RequestType = LogSessionListSyncOutDTO.CLASS_NAME;
		// The DTO class name serves as both the request type and the contained-object id.
		netRequest.ContainedObjectUniqueId = LogSessionListSyncOutDTO.CLASS_NAME;
		netRequest.ResponseType = "";
		// Subscribes to failure types 1 through 5 for notification.
		netRequest.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5", ",");
		
		// This packet's field is the lower-case url, unlike the Url field of the crash log packet.
		netRequest.Url = packet.url;
		
		MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter().fireNetRequest(netRequest);

		
	}
	
	
	/**
	 * Base handling runs first. Every request fired here is a create, so each success publishes.
	 */
	@Override
	public void onSuccess(NetResponseDTO netResponse) {
		super.onSuccess(netResponse);
		
		if (netResponse.NetRequest.CRUDType == NetRequestDTO.CRUD_OPERATION_CREATE) {
			onDumpLogSessionSuccess(netResponse);
		}
	}
	
	/**
	 * Publishes whatever the response holds, since only the CRUD type is checked before this call.
	 * The event's result is the full response, not the uploaded packet.
	 */
	public void onDumpLogSessionSuccess(NetResponseDTO netResponse) {
		
		NetResponseProcessingCompletedEvent event = new NetResponseProcessingCompletedEvent();
		event.mRequestType = netResponse.NetRequest.RequestType;
		event.mContainedObjectUniqueId = netResponse.NetRequest.ContainedObjectUniqueId;
		event.mProcessedResultDTO = netResponse;
		event.processingStats = netResponse.NetRequest.Stats;
		PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(event);
		
		
	}
	
	

}
