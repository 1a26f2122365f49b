/*
 * Holds a list of TrackMemberModel objects supplied through inject, storing the caller's own list
 * rather than a copy. clear empties that shared list in place, so the injecting caller sees it
 * emptied too, and calling clear before inject throws NullPointerException.
 */
package com.velrodor.falcontrack.domain.geofence;

import com.tortalia.core.collection.IGenericList;
import com.velrodor.falcontrack.domain.track.TrackMemberModel;

public class FollowingGeoGroupModel {
    private IGenericList<TrackMemberModel> trackMemberModels;

    public void inject(IGenericList<TrackMemberModel> trackMemberModels){
        this.trackMemberModels = trackMemberModels;
    }

    public void clear(){
        this.trackMemberModels.clear();
    }

    public boolean isEmpty(){
        return this.trackMemberModels == null || this.trackMemberModels.size() == 0;
    }

    public IGenericList<TrackMemberModel> getFollowingMemberModels() {
        return trackMemberModels;
    }
}
