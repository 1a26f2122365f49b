/*
 * Sends crash log packets to the packet's Url and reports finished uploads on the event bus.
 * fireDumpCrashLogRequest serializes a packet to JSON, wraps it in a create request and passes it
 * to the platform sync adapter. When a response succeeds, onSuccess lets the base gateway handle
 * it first, then publishes a completion event for create requests.
 */
package com.tortalia.mobile.sync.gateways;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.SyncGateway;
import com.tortalia.mobile.sync.dtos.CrashLogListSyncOutDTO;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;

import java.util.UUID;

public class CrashLogSyncGateway extends SyncGateway {

	public static final String CLASS_NAME = "com.tortalia.mobile.sync.gateways.CrashLogSyncGateway";

	private final static String TAG = "CrashLogSyncGateway";
	
	public CrashLogSyncGateway(final INetRequestQueue netRequestQueue, IPeriodicPollingPool pollingPool) {
		super(netRequestQueue, pollingPool);
		
	}
	
	/**
	 * Wraps the packet as a create request with a fresh UUID and hands it to the sync adapter. The
	 * packet must be non-null because its Url is read.
	 */
	public void fireDumpCrashLogRequest(CrashLogListSyncOutDTO packet) {
		NetRequestDTO netRequest = new NetRequestDTO();
		netRequest.UniqueId = UUID.randomUUID().toString();
		netRequest.CreatedDateTime = System.currentTimeMillis();
		netRequest.DelegateClassName = this.getClass().getName();
		netRequest.CRUDType = NetRequestDTO.CRUD_OPERATION_CREATE;
		netRequest.ClearCacheFlag  = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
		netRequest.NetworkOperationType = 1;
		netRequest.RequestString = JSONUtils.toJson(packet);
		netRequest.IsPersistable = true;
		netRequest.TreatAnyKindOfResponseAsSuccess = 0;
		netRequest.Priority = 0;
		// Unlike the other dump gateways, this request is marked synchronous (1); Priority 0 and
		// the limit of 5 retries match them.
		netRequest.IsSynchronousRequest = 1;
		netRequest.RetryLimitOnFailure = 5;
		netRequest.RequestType = CrashLogListSyncOutDTO.CLASS_NAME;
		// The class name doubles as the contained-object id, so the completion event carries the
		// same value as both request type and object id.
		netRequest.ContainedObjectUniqueId = CrashLogListSyncOutDTO.CLASS_NAME;
		netRequest.ResponseType = "";
		// Only failure types 1 and 3 are subscribed for notification, a narrower set than the 1 to
		// 5 list the other gateways use.
		netRequest.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,3", ",");
		
		netRequest.Url = packet.Url;
		
		MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter().fireNetRequest(netRequest);
	}
	

	/**
	 * super.onSuccess runs first. Only create responses publish the completion event, and those are
	 * the only kind fired here.
	 */
	public void onSuccess(NetResponseDTO responsePacket) {
		super.onSuccess(responsePacket);
		if (responsePacket.NetRequest.CRUDType == NetRequestDTO.CRUD_OPERATION_CREATE) {
			onCrashLogDumpSuccess(responsePacket);
		}
	}
	
	/**
	 * Copies the request type, object id and stats from the originating request and attaches the
	 * whole response as the result.
	 */
	public void onCrashLogDumpSuccess(NetResponseDTO netResponse) {
		NetResponseProcessingCompletedEvent event = new NetResponseProcessingCompletedEvent();
		event.mRequestType = netResponse.NetRequest.RequestType;
		event.mContainedObjectUniqueId = netResponse.NetRequest.ContainedObjectUniqueId;
		event.mProcessedResultDTO = netResponse;
		event.processingStats = netResponse.NetRequest.Stats;
		PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(event);
	}

}
