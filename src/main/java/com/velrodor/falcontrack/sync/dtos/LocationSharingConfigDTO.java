/*
 * Holds one user's location-sharing settings: the follower and following group UUID lists, the
 * sharing status and switches, an end point given as a time or a LocationDTO, and the frequency
 * both as an int code and as a nested ShareFrequencyDTO. Equality and hashing cover only some of
 * the fields. ShareFrequencyDTO defines no equals, so the nested frequency is compared field by
 * field through sameFrequency.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.velrodor.messenger.sync.dtos.LocationDTO;

public class LocationSharingConfigDTO extends DataObject {

    private static final String TAG = LocationSharingConfigDTO.class.getSimpleName();
    private static final long serialVersionUID = 1L;
    public static final String CLASS_NAME = LocationSharingConfigDTO.class.getName();

    /**
     * Codes held in sharingFrequency; equals and hashCode compare it as a plain int.
     */
    public static final int FREQUENCY_ONLY_ONCE     = 0;
    public static final int FREQUENCY_DAILY         = 1;
    public static final int FREQUENCY_WEEKLY        = 2;
    public static final int FREQUENCY_MONTHLY       = 3;
    public static final int FREQUENCY_YEARLY        = 4;

    public IGenericList<String> followerGroupUuidList;

    public String sharingStatus;

    /**
     * Stores time in milliseconds
     */
    public long shareTillTimeInMillis;
    public int sharingFrequency;
    public String CRUDOperation = "U";

    public int sharingOn;

    public IGenericList<String> followingGroupUuidList;

    public int autoAcceptViewOthersLocationInvites;

    public int autoAcceptShareMyLocationRequests;

    public ShareFrequencyDTO frequency;

    public LocationDTO shareTillLocation;

    public String placeLabel;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocationSharingConfigDTO that = (LocationSharingConfigDTO) o;

        // Only shareTillTimeInMillis, frequency, sharingFrequency, followerGroupUuidList,
        // shareTillLocation and sharingStatus decide equality; sharingOn, followingGroupUuidList,
        // the auto-accept flags, placeLabel and CRUDOperation do not.
        if (shareTillTimeInMillis != that.shareTillTimeInMillis) return false;
        if (!sameFrequency(frequency, that.frequency)) return false;
        if (sharingFrequency != that.sharingFrequency) return false;
        if (followerGroupUuidList != null ? !followerGroupUuidList.equals(that.followerGroupUuidList) : that.followerGroupUuidList != null)
            return false;
        if (shareTillLocation != null ? !shareTillLocation.equals(that.shareTillLocation) : that.shareTillLocation != null)
            return false;
        return sharingStatus != null ? sharingStatus.equals(that.sharingStatus) : that.sharingStatus == null;
    }

    @Override
    public int hashCode() {
        int result = followerGroupUuidList != null ? followerGroupUuidList.hashCode() : 0;
        // Folds the long into an int by XOR of its two halves: for 2^32 + 5 the high half is 1, so
        // 5 ^ 1 leaves 4 after the cast.
        result = 31 * result + (int) (shareTillTimeInMillis ^ (shareTillTimeInMillis >>> 32));
        result = 31 * result + sharingFrequency;
        result = 31 * result + (shareTillLocation != null ? shareTillLocation.hashCode() : 0);
        result = 31 * result + (sharingStatus != null ? sharingStatus.hashCode() : 0);
        // Only mFrequencyChoice enters the hash, which still gives equal objects equal hashes
        // because sameFrequency requires matching choices; a null frequency adds 0.
        result = 31 * result + (frequency != null ? frequency.mFrequencyChoice : 0);
        return result;
    }

    /**
     * ShareFrequencyDTO has no equals of its own, so its fields are compared here.
     */
    private static boolean sameFrequency(ShareFrequencyDTO a, ShareFrequencyDTO b) {
        // When either side is null, the two count as equal only if both are null.
        if (a == null || b == null) return a == b;
        return a.mFrequencyValue == b.mFrequencyValue && a.singleFetchOn == b.singleFetchOn
                && a.mTrackingIntervalInMillis == b.mTrackingIntervalInMillis
                && a.mFrequencyChoice == b.mFrequencyChoice;
    }

}
