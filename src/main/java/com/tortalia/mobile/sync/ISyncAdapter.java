/*
 * Contract for the sync entry point: firing and removing NetRequestDTOs, reporting responses, and
 * network status. It also gives access to the request queue, polling pool, load callback,
 * HttpHeaderBuilder, pub/sub transceiver, and SyncGateway instances looked up by name. The last
 * two methods set SSL/TLS material.
 */
package com.tortalia.mobile.sync;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.objectflavor.IVanilaObject;
import com.tortalia.mobile.sync.dtos.NetRequestDTO;
import com.tortalia.mobile.sync.dtos.NetResponseDTO;
import com.tortalia.mobile.sync.dtos.RemoveNetRequestByQueryDTO;

public interface ISyncAdapter extends IVanilaObject {
    
    void fireNetRequest(NetRequestDTO request);
    void removeNetRequestByQuery(RemoveNetRequestByQueryDTO removeRequestByQuery);
    void notifyNetResponse(NetResponseDTO response);
    int getConnectedNetworkType();
    boolean isNetworkAvailable();
    INetRequestQueue getNetRequestQueue();
    IPeriodicPollingPool getPeriodicPollingPool();
    ISyncAdapterLoadCallback getCallback();
    void setCallback(ISyncAdapterLoadCallback callback);
    void setHttpHeaderBuilder(HttpHeaderBuilder headerBuilder);
    HttpHeaderBuilder getHttpHeaderBuilder();
    void downloadApplication();
    
    void setPubSubTransceiver(IPubSubTransceiver pubSubTransceiver);    
    IPubSubTransceiver getPubSubTransceiver();

    <T extends SyncGateway> T getSyncGateway(String gatewayName);
    /**
     * Takes trusted certificates as strings, plus a PKCS#12 certificate with its password.
     */
    void setCustomSslCertificateTo(final IGenericList<String> trustedSslCertificates, final String pkcs12Certificate, final String pkcs12CertPassword);
    void setTlsKeys(final byte[] privateKey, final byte[] certificate);
}
