/*
 * Holds one member's track within a topic and hands out its location points in batches for
 * drawing. updateLocations stores the latest list and, when its length has changed, shifts
 * currentLocation into previousLocation and builds marker and circle options for the newest point.
 * getNewLocations returns the points not yet handed out and moves processedIndex to the end of the
 * list. hasNewLocations compares lastIndex and processedIndex, and selectLocation rewinds
 * processedIndex to a chosen point.
 */
package com.velrodor.falcontrack.domain.track;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.location.ICircleOptions;
import com.tortalia.mobile.location.IMarkerOptions;
import com.velrodor.falcontrack.util.LocationUtil;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

public class TrackModel extends DataObject {
    private IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
    public MemberDTO memberDTO;
    public TopicDTO topicDTO;
    /**
     * Last non-empty batch returned by getNewLocations; a later point that is geographically the
     * same as any of these is dropped.
     */
    private IGenericList<LocationDTO> seenLocations;

    LocationDTO previousLocation;
    public LocationDTO currentLocation;
    LocationDTO selectedLocation;
    IMarkerOptions markerOptions;
    ICircleOptions circleOptions;
    public String pathColor;
    public float pathWidth;
    /**
     * Index of the last point in the stored list; it is -1 until a non-empty list arrives.
     */
    private int lastIndex;
    private int processedIndex;
    IGenericList<LocationDTO> locations;
    boolean firstUpdate;

    TrackModel(TopicDTO newTopicDTO, MemberDTO newMemberDTO, String pathColor, float pathWidth) {
        this.pathColor = pathColor;
        this.pathWidth = pathWidth;
        memberDTO = newMemberDTO;
        topicDTO = newTopicDTO;
        lastIndex = -1;
        processedIndex = -1;
        firstUpdate = true;
    }

    /**
     * True while the stored list has points past processedIndex, and also before any list arrives,
     * because lastIndex is then -1.
     */
    final boolean hasNewLocations() {
        return (processedIndex != lastIndex) || ((lastIndex == -1)) ;
    }

    final void updateLocations(IGenericList<LocationDTO> _locations) {
        // A list of the same length as last time counts as unchanged, so previousLocation and the
        // map options stay as they are. An empty list gives -1, which matches the starting
        // lastIndex and returns here; an empty list always returns here.
        if (lastIndex == _locations.size() -1 || _locations.size() == 0) return;

        LocationModel model = LocationModel.getInstance();
        this.locations = _locations;
        lastIndex = _locations.size() -1;
        LocationDTO location = _locations.get(lastIndex);
        this.previousLocation = this.currentLocation;
        this.currentLocation = location;
        this.markerOptions = model.newMarkerOptions(location);
        this.circleOptions = model.newCircleOptions(location);
    }

    /**
     * On the first call processedIndex goes from -1 to 0 and the stored list itself is returned.
     * Example: a first list of 3 returns all 3 points and leaves processedIndex at 2; after an
     * update to 5 points it starts at 3, so only indexes 3 and 4 are checked against
     * seenLocations.
     */
    final IGenericList<LocationDTO> getNewLocations() {
        if (this.locations == null || this.processedIndex == this.locations.size() - 1) {
            return null;
        }
        int lastLocationIndex = this.locations.size();
        IGenericList<LocationDTO> result = this.locations;
        processedIndex++;
        if (this.processedIndex > 0) {
            result = platformFactory.newList();
            LocationDTO currentLoc;
            boolean alreadySeen;
            for (int i=processedIndex; i < lastLocationIndex ; i++) {
                currentLoc = this.locations.get(i);
                alreadySeen = false;
                // skip locations that match one of the previously returned batch
                if (this.seenLocations != null && this.seenLocations.size() != 0) {
                    for (LocationDTO seenLoc : this.seenLocations) {
                        if (LocationUtil.areGeographicallySame(seenLoc, currentLoc)) {
                            alreadySeen = true;
                            break;
                        }
                    }
                }
                if (!alreadySeen) {
                    result.add(currentLoc);
                }
            }
        }
        // Marks every point as handed out, so hasNewLocations stays false until the list grows.
        processedIndex = lastLocationIndex - 1;
        // An empty batch keeps the earlier seenLocations for the next comparison.
        if (result.size() > 0) {
            this.seenLocations = result;
        }
        return result;
    }

    final void selectLocation(LocationDTO location) {
        if (this.locations == null || location == null) {
            return;
        }
        selectedLocation = location;
        // The next getNewLocations starts just after this point's index.
        processedIndex = this.locations.indexOf(location);
    }

    /**
     * With locations null, getNewLocations returns null and selectLocation does nothing until
     * updateLocations stores a list again.
     */
    public void clear() {
        markerOptions = null;
        locations = null;
        circleOptions = null;
    }
}
