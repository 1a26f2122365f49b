/*
 * Wraps MQTT requests as persistable NetRequestDTOs, hands them to the mobile platform's sync
 * adapter, and turns the adapter's success and failure callbacks into event-bus messages. The
 * endpoint URL is resolved once, from the build info, when the class is initialised.
 * fireMqttRequest records this class's name as the delegate and serialises the request DTO into
 * RequestString. onSuccess parses only responses tagged READ and publishes a
 * NetResponseProcessingCompletedEvent keyed by the original request. onFailure always publishes a
 * FailureResponseDTO.
 */
package com.velrodor.messenger.sync.gateways;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.MobileBuildInfo;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.json.JSONUtils;
import com.tortalia.mobile.sync.INetRequestQueue;
import com.tortalia.mobile.sync.IPeriodicPollingPool;
import com.tortalia.mobile.sync.SyncGateway;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.dtos.MqttRequestDTO;
import com.tortalia.mobile.sync.dtos.MqttResponseDTO;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;

import java.util.UUID;

public class MqttSyncGateway extends SyncGateway {
    public static final String CLASS_NAME = MqttSyncGateway.class.getName();
    /**
     * Evaluated during class initialisation, so the mobile platform factory and its build info
     * must already be set up before this class is first touched; an empty part yields the plain
     * base MQTT URL as joined by the two-argument overload.
     */
    private static final String MQTT_URL = generateEndPoint("");

    public MqttSyncGateway(INetRequestQueue requestQueue, IPeriodicPollingPool pool) {
        super(requestQueue, pool);
    }

    /**
     * Reads serverMqttBaseUrl from the build info on every call and passes it with part to the
     * two-argument overload; the cast assumes the factory's build info is a MobileBuildInfo.
     */
    public static String generateEndPoint(String part) {
        MobileBuildInfo buildInfo = (MobileBuildInfo) MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo();
        return generateEndPoint(buildInfo.serverMqttBaseUrl, part);
    }

    /**
     * Wraps the MQTT request in a persistable NetRequestDTO for the shared sync adapter.
     * Synchronous requests are tagged CREATE and asynchronous ones READ. onSuccess only parses
     * responses tagged READ.
     */
    public void fireMqttRequest(MqttRequestDTO requestDTO) {
        NetRequestDTO netRequestDTO = new NetRequestDTO();
        // A fresh random id each time, so repeated calls with the same request DTO still enqueue
        // distinct requests unless OverwriteEarlierRequests collapses them.
        netRequestDTO.UniqueId = UUID.randomUUID().toString();
        netRequestDTO.CreatedDateTime = System.currentTimeMillis();
        netRequestDTO.DelegateClassName = getClass().getName();
        netRequestDTO.CRUDType = requestDTO.isSynchronous ? NetRequestDTO.CRUD_OPERATION_CREATE : NetRequestDTO.CRUD_OPERATION_READ;
        netRequestDTO.ClearCacheFlag = NetRequestDTO.CLEAR_CACHE_NOT_REQUIRED;
        netRequestDTO.NetworkOperationType = 5;
        netRequestDTO.RequestString = JSONUtils.toJson(requestDTO);
        netRequestDTO.IsPersistable = true;
        netRequestDTO.TreatAnyKindOfResponseAsSuccess = 0;
        // Worked values: a synchronous fire-and-forget request gets 2, any other synchronous
        // request gets 1, and every asynchronous request gets 0.
        netRequestDTO.Priority = requestDTO.isSynchronous ? (requestDTO.fireAndForget ? 2 : 1) : 0;
        netRequestDTO.IsSynchronousRequest = requestDTO.isSynchronous ? 1 :0;
        // Synchronous requests carry a retry limit of -1 and asynchronous ones a limit of 5.
        netRequestDTO.RetryLimitOnFailure = requestDTO.isSynchronous ? -1 : 5;
        // The class name and the stringified message type are joined with "/", and onMqttSuccess
        // copies this string into the published event so listeners can tell message kinds apart.
        netRequestDTO.RequestType = MqttRequestDTO.CLASS_NAME+"/"+MqttRequestDTO.stringifyMqttMessageType(requestDTO.mqtt_message_type);
        netRequestDTO.ContainedObjectUniqueId = requestDTO.enclosedObjectUuid;
        netRequestDTO.ResponseType = MqttResponseDTO.CLASS_NAME;
        netRequestDTO.OverwriteEarlierRequests = requestDTO.overwriteEarlierRequests;
        netRequestDTO.setCSVRepresentationOfSubscribedFailureTypeNotifyingList("1,2,3,4,5",",");
        // The live DTO travels alongside its JSON copy, so the request is available both as an
        // object and as a string.
        netRequestDTO.EnclosedDto = requestDTO;
        netRequestDTO.Url = MQTT_URL;
        MobilePlatformFactoryLocator.getMobilePlatformFactory().getSyncAdapter().fireNetRequest(netRequestDTO);
    }

    @Override
    public void onSuccess(NetResponseDTO responseDTO) {
        // The base handling runs before the debug print and the READ check, whichever CRUD type
        // the request carries.
        super.onSuccess(responseDTO);
        if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()) {
            System.out.println("MqttDebug : onSuccess : request reset? "+!responseDTO.NetRequest.IsProcessing);
        }
        // Responses to CREATE requests stop after the base handling and publish no event.
        if(responseDTO.NetRequest.CRUDType == NetRequestDTO.CRUD_OPERATION_READ)
            onMqttSuccess(responseDTO);
    }

    /**
     * Parses Response into an MqttResponseDTO and stays silent when isComplete is 0 or the
     * original message type is 3. If parsing, the cast or a null nested request throws, the raw
     * NetResponseDTO is published instead, so mProcessedResultDTO may hold either type.
     */
    private void onMqttSuccess(NetResponseDTO responseDTO) {
        DataObject result;
        try {
            MqttResponseDTO mqttResponseDTO = (MqttResponseDTO) JSONUtils.toDataObject(responseDTO.Response, MqttResponseDTO.class.getName());
            result = mqttResponseDTO;
            if(mqttResponseDTO.isComplete == 0 || mqttResponseDTO.request.mqtt_message_type == 3)
                return;
        } catch (Exception e) {
            e.printStackTrace();
            result = responseDTO;
        }
        NetResponseProcessingCompletedEvent event = new NetResponseProcessingCompletedEvent();
        // The event reuses the request's RequestType and ContainedObjectUniqueId, which
        // fireMqttRequest filled from the message type and enclosedObjectUuid.
        event.mRequestType = responseDTO.NetRequest.RequestType;
        event.mContainedObjectUniqueId = responseDTO.NetRequest.ContainedObjectUniqueId;
        event.mProcessedResultDTO = result;
        // Success events go to the core platform factory's bus, while onFailure publishes to the
        // mobile platform factory's bus.
        PlatformFactoryLocator.getPlatformFactory().getEventBus().publish(event);
    }

    @Override
    public void onFailure(NetResponseDTO responseDTO) {
        // The base failure handling runs first, and the failure DTO is published only after it
        // returns.
        super.onFailure(responseDTO);
        if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild()) {
            System.out.println("MqttDebug : onFailure : request reset? "+!responseDTO.NetRequest.IsProcessing);
        }
        // Every failure is reported as NO_NETWORK with "No network.", whatever the response held.
        FailureResponseDTO failureResponseDTO = new FailureResponseDTO();
        failureResponseDTO.type = FailureResponseDTO.ERROR_TYPE_NO_NETWORK;
        failureResponseDTO.message = "No network.";
        MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus().publish(failureResponseDTO);
    }
}
