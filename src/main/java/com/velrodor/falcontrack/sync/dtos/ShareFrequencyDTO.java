/*
 * Holds a sharing frequency: a choice code, a numeric value, a tracking interval in milliseconds
 * and a single-fetch switch. It has no equals of its own, so LocationSharingConfigDTO compares
 * these four fields itself and hashes only mFrequencyChoice.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.io.DataObject;

import java.io.ObjectStreamClass;

public class ShareFrequencyDTO extends DataObject {

    private static final String TAG = ShareFrequencyDTO.class.getSimpleName();
    private static final long serialVersionUID = ObjectStreamClass.lookup(ShareFrequencyDTO.class).getSerialVersionUID();
    public static final String CLASS_NAME = ShareFrequencyDTO.class.getName();

    /**
     * Codes stored in mFrequencyChoice.
     */
    public static final int TIME_FREQUENCY_CUSTOM      = 0;
    public static final int TIME_FREQUENCY_10_SECONDS   = 1;
    public static final int TIME_FREQUENCY_90_SECONDS   = 2;
    public static final int TIME_FREQUENCY_5MINS        = 3;
    public static final int TIME_FREQUENCY_15MINS       = 4;
    public static final int TIME_FREQUENCY_1HOUR        = 5;

    public String CRUDOperation = "U";
    public long mFrequencyValue;

    public boolean singleFetchOn;

    public long mTrackingIntervalInMillis;
    public int mFrequencyChoice;
}
