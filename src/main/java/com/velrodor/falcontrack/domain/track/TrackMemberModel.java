/*
 * Per-member tracking model that keeps a member's location messages, the flattened location list
 * and a TrackModel holding the path, marker, accuracy circle and rendering progress.
 * loadDataModelInternal builds the TrackModel and seeds the raw message list with the member's
 * latest stored location message. updateDataModelInternal then appends each incoming message from
 * the same member and pushes the grown list into the TrackModel. Rendering code calls loadPath,
 * which pulls the unrendered chunk and records the current location as rendered, under the
 * inherited mLock. Most accessors read straight from the TrackModel, so the data model must be
 * loaded first.
 */
package com.velrodor.falcontrack.domain.track;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.locale.IResourceProvider;
import com.tortalia.core.locale.Resource;
import com.tortalia.mobile.location.ICircleOptions;
import com.tortalia.mobile.location.IMarkerOptions;
import com.tortalia.mobile.location.IPolyline;
import com.tortalia.mobile.location.IVanilaMap;
import com.tortalia.mobile.location.VanilaLocation;
import com.velrodor.droid.R;
import com.velrodor.falcontrack.domain.geofence.TimelineModel;
import com.velrodor.falcontrack.util.CalendarResolver;
import com.velrodor.messenger.domain.DomainMessageTypes;
import com.velrodor.messenger.domain.subscriptions.FollowingMemberModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.domain.subscriptions.UserModel;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MessageDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

public class TrackMemberModel extends FollowingMemberModel {

    private TrackModel trackModel;
    private IGenericList<LocationDTO> locationList;
    private IResourceProvider resourceProvider;

    /**
     * Kept in step with member: it is set at construction and updated again in setMember.
     */
    public TimelineModel timeLineModel;

    public TrackMemberModel(MemberDTO member, TopicDTO topic) {
        super(member, topic);
        resourceProvider = mMobilePlatformFactory.getResourceProvider();
        timeLineModel = new TimelineModel();
        timeLineModel.member=member;
        System.out.println("DayModelDebug : loading timeline for "+this.member);
    }

    @Override
    public void setMember(MemberDTO member) {
        super.setMember(member);
        timeLineModel.setMember(member);
    }

    /**
     * Takes the TrackModel's new locations while holding mLock, then wakes every thread waiting on
     * that lock.
     */
    public IGenericList<LocationDTO> filterRenderableChunk() {
        synchronized (mLock) {
            IGenericList<LocationDTO> renderableChunk = trackModel.getNewLocations();
            mLock.notifyAll();
            return renderableChunk;
        }
    }

    /**
     * Marks location as the rendered-till point in the TrackModel under mLock, so it cannot run at
     * the same time as other blocks locked on mLock.
     */
    public void updateRenderedTillLocation(LocationDTO location) {
        synchronized (mLock) {
            trackModel.selectLocation(location);
            mLock.notifyAll();
        }
    }

    @Override
    protected void loadDataModelInternal() {
        // A raw message list that already holds messages means the model is loaded, so the
        // TrackModel is not rebuilt.
        if(mRawLocationMessageList !=null
                && mRawLocationMessageList.size()>0)
            return;

        // The path stroke width is the 6dp dimension resource, which the resource provider
        // resolves to a Float; the TrackModel gets a fixed color string.
        Resource resLineWidth = new Resource(R.dimen.dimen_6dp, "dimen_6dp", "dimension");
        final Float strokeWidth = (Float) resourceProvider.resolveResource(resLineWidth);
        trackModel = new TrackModel(topic, member, "#00D8AD", strokeWidth);

        MessagingDAOFactory daoFactory = (MessagingDAOFactory) mMobilePlatformFactory.getDAOFactory();
        if(mRawLocationMessageList !=null && !mRawLocationMessageList.isEmpty()) {
            if(mRawLocationMessageList.isEmpty())
                return;

            // drop the latest message while its state is still 1 or lower
            int latestMessageIndex = getIndexOfLatestMessage();
            MessageDTO latestMessage = mRawLocationMessageList.get(latestMessageIndex);
            if(latestMessage.message_state <= 1)
                mRawLocationMessageList.remove(latestMessageIndex);

            refreshLocationList();

            return;
        }


        // Only the member's single latest location message is read from storage. If none exists,
        // the raw list stays empty and locationList stays null, so the next update from this
        // member calls loadDataModel again.
        mRawLocationMessageList = mMobilePlatformFactory.newList();
        MessageDTO latestLocationMessage = daoFactory.getMessageDAO()
                .getLatestMessageFromUser(DomainMessageTypes.MESSAGE_TYPE_IM_LOCATION
                        , topic.topic_uuid, member.member_uuid, 2);
        if(latestLocationMessage !=null) {
            mRawLocationMessageList.add(latestLocationMessage);
            refreshLocationList();
        }

    }

    /**
     * Compares calendar day labels rather than timestamps, so any time on a day other than today
     * returns true, future days included. A message from 23:59 yesterday counts as past even if it
     * arrived a minute ago.
     */
    public boolean isPastDaysMessage(long epochMillisec) {
        String todayStr = CalendarResolver.getInstance().newCalendar()
                .getDateTimeLabel("dd MMM yyyy");
        String msgDateStr = CalendarResolver.getInstance().newCalendar(epochMillisec)
                .getDateTimeLabel("dd MMM yyyy");
        return ! mStringUtils.areXAndYEqual(msgDateStr, todayStr);
    }

    /**
     * Rebuilds the flattened list from every raw message, renumbers atIndex from 0 so it matches
     * list position, and replaces the TrackModel's locations.
     */
    private void refreshLocationList() {
        locationList= LocationModel.getInstance().extractLocationList(mRawLocationMessageList);
        int locationIndex=0;
        for(LocationDTO l : locationList)
            l.atIndex=locationIndex++;
        trackModel.updateLocations(locationList);
    }

    @Override
    protected void updateDataModelInternal(MessageDTO message) {
        // Messages from other senders are ignored, so this model only holds its own member's
        // locations.
        if(!mStringUtils.areXAndYEqual(message.from_uuid, member.member_uuid))
            return;

        // A null locationList means no load has produced locations yet, so a full load runs
        // instead of an incremental append.
        if(locationList==null) {
            if (mMobilePlatformFactory.getBuildInfo().isDebugBuild())
                System.out.println("TrackDebug : loading locations in update model flow for "+this.member);
            loadDataModel();
            return;
        }

        if(mMobilePlatformFactory.getBuildInfo().isDebugBuild())
            System.out.println("TrackDebug : updating data model for "+this.member);
        // Incremental path: the message is kept in the raw list, and its locations are appended
        // with atIndex set to their new positions. The TrackModel is then updated with the same
        // list object.
        mRawLocationMessageList.add(message);
        LocationModel.getInstance().extractLocationList(locationList, message, false);

        trackModel.updateLocations(locationList);
    }

    /**
     * The first call only clears TrackModel.firstUpdate; later calls append the not-yet-rendered
     * chunk to the caller's list. In both cases the current location becomes the rendered-till
     * point.
     */
    public void loadPath(IGenericList<LocationDTO> locationList, IVanilaMap map) {
        if(trackModel.firstUpdate) {
            trackModel.firstUpdate=false;
        } else {
            IGenericList<LocationDTO> newLocationList = filterRenderableChunk();
            if (newLocationList != null && newLocationList.size() > 0) {
                locationList.addAll(newLocationList);
            }
        }

        updateRenderedTillLocation(getCurrentLocation());
    }

    public boolean isLocationAnimatable(VanilaLocation location) {
        // Only locations timed strictly after this model was created count as animatable.
        return location.locationTime>mModelCreatedTime;
    }

    public boolean newDataAvailable() {
        return trackModel.hasNewLocations();
    }

    public IMarkerOptions getCurrentMarkerOptions() {
        return trackModel.markerOptions;
    }

    public LocationDTO getCurrentLocation() {
        return trackModel.currentLocation;
    }

    public ICircleOptions getAccuracyCircleOptions() {
        return trackModel.circleOptions;
    }

    public LocationDTO getPreviousLocation() {
        return trackModel.previousLocation;
    }

    public LocationDTO getRenderedTillLocation() {
        return trackModel.selectedLocation;
    }

    public TrackModel getTrackModel() {
        return trackModel;
    }

    public IGenericList<LocationDTO> getAllLocationList() {
        return trackModel.locations;
    }

    @Override
    public void clear() {
        super.clear();
        System.out.println("DayModelDebug : clearing timeline for "+this.member);
        // The null checks cover a model cleared before loadDataModelInternal created the list and
        // the TrackModel.
        if (locationList != null) locationList.clear();
        if (trackModel != null) trackModel.clear();
    }

    @Override
    public String toString() {
        UserModel userModel = MessengerFactory.getInstance().getUserModel();
        // The signed-in user's own entry is labelled "My self"; every other member uses the
        // inherited text.
        if (mStringUtils.areXAndYEqual(member.member_uuid, userModel.getUser().user_uuid))
            return "My self";
        else
            return super.toString();
    }


    public IPolyline getPolyline() {
        return null;
    }
}
