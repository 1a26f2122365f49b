package com.velrodor.falcontrack.sync.events;

import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;

/**
 * Progress of the "my data" sync. syncState is MyDataSyncService's step (0 none, 1 push register,
 * 2 my data, 3 member list, 4 done); resultState is 0 started, 1 success, 2 failure.
 */
public class MyDataSyncProgressEvent extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.events.MyDataSyncProgressEvent";

    public int syncState;
    public int resultState;
    public String resultMessage;
    public FailureResponseDTO failureResponse;

    public MyDataSyncProgressEvent(int syncState, int resultState) {
        this.syncState = syncState;
        this.resultState = resultState;
    }

    public MyDataSyncProgressEvent(int syncState, int resultState, String resultMessage, FailureResponseDTO failureResponse) {
        this(syncState, resultState);
        this.resultMessage = resultMessage;
        this.failureResponse = failureResponse;
    }

    public String toString() {
        return "MyDataSyncProgressEvent [syncState=" + syncState + ", resultState=" + resultState + ", resultMessage=" + resultMessage + "]";
    }
}
