/*
 * Contract for the queue that holds NetRequestDTOs: loading, pausing and resuming, clearing,
 * removal, and callbacks for the outcome of each request. In SyncGateway, onFailure drives it on
 * auth failure by pausing, clearing and removing read requests. It also reports queued
 * (SERVE_MODE_QUEUE) requests as complete, failed or incomplete, depending on the failure type.
 */
package com.tortalia.mobile.sync;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.objectflavor.IVanilaObject;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.RemoveNetRequestByQueryDTO;

public interface INetRequestQueue extends IVanilaObject {
    
    void addNetRequest(NetRequestDTO request);
    public void loadQueues();
    public boolean areQueuesLoaded();
    public void clearQueuesCache();
    public void clearQueues();
    public void processQueues();
    public void pauseQueues();
    public void resumeQueues();
    public boolean areQueuesPaused();
    public IGenericList<NetRequestDTO> getCUDNetRequestList();
    public void clearAsyncQ();
    public void pauseSyncQ();
    public void resumeSyncQ();
    public void clearOutgoingRequests();
    /**
     * SyncGateway.onFailure still calls removeNetRequestsByCRUDOperation with CRUD_OPERATION_READ for
     * ERROR_TYPE_AUTH_FAILURE.
     */
    @Deprecated
    public void removeNetRequestsByNetRequestType(String requestType);
    @Deprecated
    public void removeNetRequestsByContainedObjectUniqueId(String uniqueId);
    @Deprecated
    public void removeNetRequestsByCRUDOperation(char crudOperation);
	/**
	 * SyncGateway.onFailure calls this for queued requests whose failure is neither counted as a
	 * failure nor treated as complete.
	 */
	public void onRequestInComplete(NetRequestDTO requestDTO);
	public void onRequestComplete(NetRequestDTO requestDTO);
	public void onRequestFailure(NetRequestDTO requestDTO);
	public void removeNetRequestByQuery(RemoveNetRequestByQueryDTO removeRequestByQuery);
}
