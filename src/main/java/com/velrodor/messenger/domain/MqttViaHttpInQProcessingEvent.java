/*
 * Event reporting progress of queue processing fetched over HTTP, using one of six state codes.
 * The three package-private constructors each fill a different set of fields: fetching depth,
 * requested channels, or the channels with and without data. Fields a constructor does not take
 * stay null or 0.
 */
package com.velrodor.messenger.domain;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.io.DataObject;

public class MqttViaHttpInQProcessingEvent extends DataObject {

    public static final String CLASS_NAME = MqttViaHttpInQProcessingEvent.class.getCanonicalName();

    public static final int STATE_QUEUED = 0;
    public static final int STATE_IGNORED = 1;
    public static final int STATE_STARTED = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_REACHED_END = 4;
    public static final int STATE_FAILED_WITH_RETRIES = 5;

    public int processingState;
    /**
     * No constructor sets this, so it stays 0 unless assigned after construction.
     */
    public int onIgnoreNextFetchAt;

    public IGenericList<String> requestedChannels;

    public IGenericList<String> dataAvailableChannels;
    public IGenericList<String> noDataChannels;

    public String fetchingDepth;


    MqttViaHttpInQProcessingEvent(int state, String fetchingDepth) {
        this.processingState = state;
        this.fetchingDepth = fetchingDepth;
    }

    MqttViaHttpInQProcessingEvent(int state, IGenericList<String> requestedChannels) {
        this.processingState = state;
        this.requestedChannels = requestedChannels;
    }

    /**
     * Per-channel results are accepted only for STATE_STARTED (2) and later. QUEUED (0) or IGNORED
     * (1) throw a VanilaException, so state 1 gives "Invalid State : 1".
     */
    MqttViaHttpInQProcessingEvent(int state,
                                  IGenericList<String> dataAvailableChannels,
                                  IGenericList<String> noDataChannels) throws VanilaException {
        if (state < STATE_STARTED) {
            throw new VanilaException("Invalid State : " + state);
        }
        this.processingState = state;
        this.dataAvailableChannels = dataAvailableChannels;
        this.noDataChannels = noDataChannels;
    }

    /**
     * Shows only the state name. Channels and depth are left out.
     */
    @Override
    public String toString() {
        return "MqttViaHttpInQProcessingEvent{" +
                "processingState=" + processingStateToString(processingState) +
                '}';
    }

    /**
     * Maps each state constant to its name. Any other value, such as 9, yields an empty string, so
     * toString prints "processingState=".
     */
    private String processingStateToString(int processingState) {
        String str = "";
        switch (processingState) {
            case STATE_QUEUED:
                str = "STATE_QUEUED";
                break;
            case STATE_IGNORED:
                str = "STATE_IGNORED";
                break;
            case STATE_COMPLETED:
                str = "STATE_COMPLETED";
                break;
            case STATE_STARTED:
                str = "STATE_STARTED";
                break;
            case STATE_REACHED_END:
                str = "STATE_REACHED_END";
                break;
            case STATE_FAILED_WITH_RETRIES:
                str = "STATE_FAILED_WITH_RETRIES";
                break;
            default:
                break;
        }
        return str;
    }
}
