/*
 * Carries the result of a geo group load on the event bus: the shared group model, the member that
 * was paged (null after a full load), and whether this is the full load for today.
 */
package com.velrodor.falcontrack.domain.geofence;

import com.tortalia.core.io.DataObject;
import com.velrodor.falcontrack.domain.track.TrackMemberModel;

public class FollowingGeoGroupModelLoadingEvent extends DataObject {
    public static final String CLASS_NAME = FollowingGeoGroupModelLoadingEvent.class.getName();
    public FollowingGeoGroupModel followingGeoGroupModel;
    public TrackMemberModel updatedModel;
    public boolean mIsForToday;

    public FollowingGeoGroupModelLoadingEvent(FollowingGeoGroupModel followingGeoGroupModel, TrackMemberModel updatedModel) {
        this.followingGeoGroupModel = followingGeoGroupModel;
        this.updatedModel = updatedModel;
    }
}
