package com.velrodor.falcontrack.sync.events;

import com.tortalia.core.io.DataObject;

/**
 * Progress of the transaction (geo event) sync. syncState is SyncService's step (1 geo event sync,
 * 2 done); resultState is 0 started, 1 success, 2 failure.
 */
public class TxnSyncProgressEvent extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.events.TxnSyncProgressEvent";

    public int syncState;
    public int resultState;

    public TxnSyncProgressEvent(int syncState, int resultState) {
        this.syncState = syncState;
        this.resultState = resultState;
    }

    public String toString() {
        return "TxnSyncProgressEvent [syncState=" + syncState + ", resultState=" + resultState + "]";
    }
}
