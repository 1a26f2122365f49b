/*
 * Holds NetRequestDTOs, each registered with the IPollingRequestHost it belongs to, and starts or
 * stops their polling. SyncGateway stops it on auth failure.
 */
package com.tortalia.mobile.sync;

import com.tortalia.core.objectflavor.IVanilaObject;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;

public interface IPeriodicPollingPool extends  IVanilaObject {
    
    void addToPool(NetRequestDTO netRequest, IPollingRequestHost host);
    void removeFromPool(NetRequestDTO netRequest);
    void startPolling();
    void stopPolling();
    void clearPool();
}
