/*
 * Loads each followed member's geofence timeline into a single shared FollowingGeoGroupModel and
 * reports the outcome on the platform event bus. A full load reads the user and the followed
 * members, fills in the day of a freshly created calendar, and then publishes either a loading
 * event flagged for today or a failure event. A paging load walks one member's availableTillDay
 * backward by a given number of days. Both entry points hold the same lock and set the loadState
 * flag, so only one load runs at a time. Both feed into loadMemberModelsForDay, which queries a
 * day's geo events and resolves the groups, geos, observations and actions they reference onto the
 * member's day meta model.
 */
package com.velrodor.falcontrack.domain.geofence;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.datatype.ICalendar;
import com.tortalia.core.datatype.IDateTime;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.falcontrack.domain.location.geofence.GeoConfigModel;
import com.velrodor.falcontrack.domain.location.geofence.GeoObservationModel;
import com.velrodor.falcontrack.domain.track.TrackMemberModel;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.GeoEventDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.util.CalendarResolver;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;

public class FollowingGeoGroupModelLoader {
    public static final String CLASS_NAME = FollowingGeoGroupModelLoader.class.getName();
    private IMobilePlatformFactory platformFactory;
    private IStringUtils stringUtils;
    private final int IDLE = 0;
    private final int RUNNING = 1;
    private final Object lock = new Object();
    /**
     * Holds IDLE or RUNNING; each load sets RUNNING first and resets it in a finally block, so an
     * exception cannot leave the loader stuck as loading.
     */
    private int loadState;

    /**
     * Created by the first full load and kept across later loads; after clear drops it, paging
     * requests are ignored until the next full load.
     */
    private FollowingGeoGroupModel followingGeoGroupModel;
    /**
     * Built eagerly here, and reached only through getInstance because the constructor is private.
     */
    private static FollowingGeoGroupModelLoader instance = new FollowingGeoGroupModelLoader();
    private boolean forceReload;

    public static FollowingGeoGroupModelLoader getInstance(){
        return instance;
    }

    private FollowingGeoGroupModelLoader() {
        platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
        stringUtils = platformFactory.getStringUtils();
    }

    public FollowingGeoGroupModel getFollowingGeoGroupModel() {
        return followingGeoGroupModel;
    }

    /**
     * Reads loadState without taking the lock, so other threads can poll it while a load holds the
     * lock; the value may be stale by the time it is used.
     */
    public boolean isLoading(){
        return loadState == RUNNING;
    }

    /**
     * Does nothing when no model exists; otherwise it empties the model and drops it, so the next
     * full load builds a new one.
     */
    public void clear(){
        synchronized (lock) {
        if(followingGeoGroupModel != null) {
            loadState = IDLE;
            followingGeoGroupModel.clear();
            followingGeoGroupModel = null;
        }
        }
    }

    public void loadFollowingGeoGroupModel(){
        synchronized(lock) {
            // A load already marked RUNNING turns this call into a no-op rather than queueing a
            // second load.
            if (loadState == RUNNING) {
                return;
            }
            loadState = RUNNING;
            try {

            //without a user there is nothing to load, publish error
            UserDTO userDTO = (UserDTO) ((FalconTrackDAOFactory) platformFactory.getDAOFactory())
                    .getLookUpDAO(UserDTO.CLASS_NAME, null).read(null);
            // The user is read through the look-up DAO with a null key; if no user is stored, the
            // load stops with a failure event and the model is not touched.
            if (userDTO == null) {
                platformFactory.getEventBus().publish(new FollowingGeoGroupLoadingFailedEvent());
                loadState = IDLE;
                return;
            }
            // The list includes the user alongside the followed members, so the user's own
            // timeline is filled in the same pass.
            IGenericList<TrackMemberModel> memberModels = MessengerFactory.getInstance()
                    .<TrackMemberModel>getFollowingMemberModelLoader().getFollowingMemberModelsIncludingUser();

            if (followingGeoGroupModel == null) {
                followingGeoGroupModel = new FollowingGeoGroupModel();
            }
            // inject runs even for a null or empty list, so the model matches the current member
            // set before any day is loaded.
            followingGeoGroupModel.inject(memberModels);

            if (memberModels != null && memberModels.size() > 0) {
                // Only the day of the freshly created calendar is loaded here; older days come
                // later through loadNextSetOfTimeLineEvents.
                ICalendar calendar = CalendarResolver.getInstance().newCalendar();
                FalconTrackDAOFactory daoFactory =
                        (FalconTrackDAOFactory) platformFactory.getDAOFactory();
                loadMemberModelsForDay(calendar, memberModels, daoFactory);
            }

            // Reset before publishing, so subscribers that react to the event see the loader as
            // not loading.
            loadState = IDLE;
            // A null member list or a set forceReload ends in a failure event instead; forceReload
            // is cleared here, so it affects only one load.
            if (memberModels == null || forceReload) {
                forceReload = false;
                platformFactory.getEventBus().publish(new FollowingGeoGroupLoadingFailedEvent());
            }else {
                FollowingGeoGroupModelLoadingEvent loadingEvent =
                        new FollowingGeoGroupModelLoadingEvent(followingGeoGroupModel, null);
                // Marks this as the full load; paging events leave mIsForToday false and name the
                // updated member instead.
                loadingEvent.mIsForToday = true;
                platformFactory.getEventBus().publish(loadingEvent);
            }
            } finally {
                // Runs on every exit from the try block, including the early return for a missing
                // user and any exception.
                loadState = IDLE;
            }
        }
    }

    /**
     * Pages one member back by loadCount days, starting the day before its availableTillDay. For
     * example, with availableTillDay on the 10th and loadCount 3, days 9, 8 and 7 are loaded and
     * availableTillDay ends on the 7th. A loadCount of zero or less loads nothing but still
     * publishes the event.
     */
    public void loadNextSetOfTimeLineEvents(TrackMemberModel memberModel, int loadCount){

        // Checked before the lock is taken, so a paging request made before any full load, or
        // after clear, is ignored.
        if(followingGeoGroupModel == null){
            return;
        }

        synchronized (lock) {
            if (loadState == RUNNING) {
                return;
            }
            loadState = RUNNING;
            try {

            // This local shadows the field; the event at the end is published through
            // this.platformFactory.
            IMobilePlatformFactory platformFactory =
                    MobilePlatformFactoryLocator.getMobilePlatformFactory();
            FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) platformFactory.getDAOFactory();

            IGenericList<TrackMemberModel> memberModels = platformFactory.newList();
            memberModels.add(memberModel);

            // This is the member's own calendar object, so each step moves availableTillDay back
            // directly.
            ICalendar calendar = memberModel.timeLineModel.availableTillDay;
            for (int count = 1; count <= loadCount; count++) {
                calendar.addDaysOfMonth(-1);
                loadMemberModelsForDay(calendar, memberModels, daoFactory);
            }
            } finally {
                loadState = IDLE;
            }

            // Published after the finally block but still inside the lock, with the paged member
            // as updatedModel.
            FollowingGeoGroupModelLoadingEvent loadingEvent = new FollowingGeoGroupModelLoadingEvent(followingGeoGroupModel, memberModel);
            this.platformFactory.getEventBus().publish(loadingEvent);
        }
    }

    /**
     * Loads one day for all given members with a single geo-event query, using the calendar's day
     * and the following day as the from and to dates; the calendar is moved forward and back
     * again, so the caller gets it back on the same day.
     */
    private void loadMemberModelsForDay(ICalendar calendar, IGenericList<TrackMemberModel> memberModels, FalconTrackDAOFactory daoFactory) {
        System.out.println("MemberInjectDebug : " + this + " loadMemberModelsForDay for " + memberModels + " for day " + calendar.getDateTimeLabel("dd MMM yyyy"));

        IDateTime fromDate = calendar.getDateWithOutTime();
        calendar.addDaysOfMonth(1);//next day for to date
        IDateTime toDate = calendar.getDateWithOutTime();
        calendar.addDaysOfMonth(-1);//reset

        // Events for every member come back in one list; addDayEvents later keeps only the events
        // observed by the member it is filling.
        IGenericList<GeoEventDTO> geoEvents = daoFactory.getGeoEventDAO().getRecordList(getMemberUuids(memberModels), fromDate, toDate);
        for (TrackMemberModel trackMemberModel : memberModels) {
            if(trackMemberModel == null){
                continue;
            }
            // availableTillDay is set to the loaded day's instant, reusing the member's calendar
            // object when one exists; on the paging path it already is that calendar, so its value
            // stays the same.
            ICalendar availableTillDay = trackMemberModel.timeLineModel.availableTillDay;
            if(availableTillDay == null){
                availableTillDay = CalendarResolver.getInstance().newCalendar();
            }
            availableTillDay.setDateTimeMillis(calendar.getDateTimeMillis());
            trackMemberModel.timeLineModel.availableTillDay = availableTillDay;
            // Links the day's transaction model to the shared meta model, and the meta model back
            // to the timeline, so addDayEvents can reach the meta model through the day model.
            DayMetaModel dayMetaModel = trackMemberModel.timeLineModel.getDayMetaModelFor(availableTillDay);
            DayTxnModel dayGeoModel = trackMemberModel.timeLineModel.getDayTxnModelFor(availableTillDay);
            dayGeoModel.dayMetaModel = dayMetaModel;
            dayMetaModel.taggedTimelineModel = trackMemberModel.timeLineModel;
            // A null result, unlike an empty list, resets the day to an empty transaction model
            // instead of filling it.
            if(geoEvents != null) {
                addDayEvents(trackMemberModel, availableTillDay, geoEvents, daoFactory);
            }else{
                trackMemberModel.timeLineModel.removeDayGeoModelFor(availableTillDay);
            }
        }
    }

    /**
     * Collects each member's member_uuid in list order, for the single IN query on the geo-event
     * DAO.
     */
    private static IGenericList<String> getMemberUuids(IGenericList<TrackMemberModel> memberModels) {
        IGenericList<String> memberUuidList = PlatformFactoryLocator.getPlatformFactory().newList();
        for(TrackMemberModel memberModel : memberModels){
            memberUuidList.add(memberModel.member.member_uuid);
        }
        return memberUuidList;
    }

    /**
     * Rebuilds one member's transaction model for a day: it clears the model, adds each event this
     * member observed, and collects the distinct group, geo, observation and action uuids so their
     * records can be resolved onto the day meta model in one pass.
     */
    private void addDayEvents(TrackMemberModel trackMemberModel, ICalendar currentDayCalendar,
                              IGenericList<GeoEventDTO> geoEvents, FalconTrackDAOFactory daoFactory) {
        DayTxnModel dayGeoModel = trackMemberModel.timeLineModel.getDayTxnModelFor(currentDayCalendar);
        dayGeoModel.clear();
        IGenericList<String> groupUuids = platformFactory.newList();
        IGenericList<String> geoUuids = platformFactory.newList();
        IGenericList<String> geoObservationUuids = platformFactory.newList();
        // Maps each observation uuid to the observation value of the first event that carried it;
        // addDayGeoEntries uses this map to build observations when the DAO returns null.
        IGenericMap<String, Integer> geoObservations = platformFactory.newMap();
        IGenericList<String> geoActionUuids = platformFactory.newList();
        if ( isDebugBuild() ) {
            System.out.println( "GeoTimelineDebug : " + dayGeoModel.member + " : started for "
                    + currentDayCalendar.getDateTimeLabel( "MM/dd/yyyy   h:mm a" ) );
        }
        for (GeoEventDTO geoEventDTO : geoEvents) {
            // Needed because the event list holds the events of every member queried for the day.
            if (!geoEventDTO.observed_by_entity_uuid.equals(trackMemberModel.member.member_uuid)) {//safety check
                continue;
            }
            if (!groupUuids.contains(geoEventDTO.group_uuid)) {
                groupUuids.add(geoEventDTO.group_uuid);
            }
            if (!geoUuids.contains(geoEventDTO.geo_uuid)) {
                geoUuids.add(geoEventDTO.geo_uuid);
            }
            if (!geoObservationUuids.contains(geoEventDTO.geo_observation_uuid)) {
                geoObservationUuids.add(geoEventDTO.geo_observation_uuid);
                geoObservations.put(geoEventDTO.geo_observation_uuid, geoEventDTO.observation);
            }
            // Events without an action add no action uuid.
            if (geoEventDTO.action_uuid != null
                && !geoActionUuids.contains(geoEventDTO.action_uuid) ) {
                geoActionUuids.add(geoEventDTO.action_uuid);
            }

            System.out.println("GeoTimelineDebug : " + dayGeoModel.member+ " : adding " + geoEventDTO );

            dayGeoModel.addEvent(geoEventDTO);
        }
        addDayGeoEntries(dayGeoModel.dayMetaModel, groupUuids, geoUuids,
                geoObservationUuids, geoActionUuids, geoObservations, daoFactory);

        if ( isDebugBuild() ) {
            System.out.println( "GeoTimelineDebug : " + dayGeoModel.member
                    + " : Looping for day "
                    + currentDayCalendar.getDateTimeLabel( "dd MMM yyyy" ) + " ends.... " );
        }
    }

    /**
     * Resolves the collected uuids into records on the day meta model. Each list is first replaced
     * by what the meta model's removal call returns, and each DAO query runs only if its list is
     * still non-empty.
     */
    private void addDayGeoEntries(DayMetaModel dayMetaModel,
                                  IGenericList<String> groupUuids, IGenericList<String> geoUuids,
                                  IGenericList<String> geoObservationUuids,
                                  IGenericList<String> geoActionUuids,
                                  IGenericMap<String, Integer> observations, FalconTrackDAOFactory daoFactory) {

        groupUuids = dayMetaModel.removeGroupDuplicates(groupUuids);
        geoUuids = dayMetaModel.removeGeoDuplicates(geoUuids);
        geoObservationUuids = dayMetaModel.removeGeoObservationDuplicates(geoObservationUuids);
        geoActionUuids = dayMetaModel.removeGeoActionDuplicates(geoActionUuids);

        if(groupUuids.size() > 0) {
            //check for member default followers group and add
            TopicDTO memberFollowersTopic = MessengerFactory.getInstance().getChannelModel()
                    .getMemberFollowersTopic(dayMetaModel.member);
            // When the member's followers topic uuid is among the groups, the enriched group from
            // the member's default configuration is added directly and its group_uuid is removed,
            // so the group table is not queried for it.
            if(memberFollowersTopic != null
                    && groupUuids.contains( memberFollowersTopic.topic_uuid ) ) {
                GeoConfigModel geoConfigModel = GeoConfigModel.getInstance();
                GroupDTO enriched_geo_group = geoConfigModel
                        .loadDefaultInterestedOnMemberConfiguration(dayMetaModel.member).enriched_geo_group;
                dayMetaModel.addGroup(enriched_geo_group);
                groupUuids.remove( enriched_geo_group.group_uuid );
            }
            if(groupUuids.size() > 0) {
                IGenericList<GroupDTO> groups = daoFactory.getGroupDAO()
                        .getRecordListByColumnIn("group_uuid", groupUuids);
                dayMetaModel.addGroups(groups);
            }
        }
        if(geoUuids.size() > 0) {
            IGenericList geoDTOs =
                    daoFactory.getGeoDAO().getRecordListByColumnIn("geo_uuid", geoUuids);
            dayMetaModel.addGeos(geoDTOs);
        }
        // Default in and out observations are created locally instead of being read; for example,
        // a list of IN_UUID and another uuid X adds a new default in observation and queries the
        // DAO only for X.
        if(geoObservationUuids.size() > 0) {
            //Add default observations if valid
            GeoObservationModel observationModel = GeoObservationModel.getInstance();
            String IN_UUID = observationModel.getDefaultObservationInUuid();
            String OUT_UUID = observationModel.getDefaultObservationOutUuid();
            IGenericList<String> defaultObservationsToAdd = platformFactory.newList();
            for(String geoObservationUuid : geoObservationUuids){
                if(stringUtils.areXAndYEqual(geoObservationUuid, IN_UUID)){
                    dayMetaModel.addGeoObservation(
                            observationModel.newDefaultGeoInObservation());
                    defaultObservationsToAdd.add( IN_UUID );
                }else if(stringUtils.areXAndYEqual(geoObservationUuid, OUT_UUID)){
                    dayMetaModel.addGeoObservation(
                            observationModel.newDefaultGeoOutObservation());
                    defaultObservationsToAdd.add( OUT_UUID );
                }
            }

            for ( String entry : defaultObservationsToAdd ) {
                geoObservationUuids.remove( entry );
            }

            if(geoObservationUuids.size() > 0) {
                IGenericList geoObservationDTOs =
                        daoFactory.getGeoObservationDAO().getRecordListByColumnIn("geo_observation_uuid", geoObservationUuids);
                // When the DAO returns null, observations are built from the observation type kept
                // for each uuid in the observations map.
                if (geoObservationDTOs == null)
                {
                    geoObservationDTOs = platformFactory.newList();
                    for (String geo_observation_uuid : geoObservationUuids) {
                        Integer observationId = observations.get(geo_observation_uuid);
                        geoObservationDTOs.add(GeoObservationModel.getInstance()
                                .newGeoObservationByType(observationId.intValue(), geo_observation_uuid));
                    }
                }
                dayMetaModel.addGeoObservations(geoObservationDTOs);
            }
        }
        if(geoActionUuids.size() > 0) {
            IGenericList geoActionDTOs = daoFactory.getGeoActionDAO().getRecordListByColumnIn( "action_uuid", geoActionUuids);
            dayMetaModel.addGeoActions(geoActionDTOs);
        }
    }

    private boolean isDebugBuild() {
        return platformFactory.getBuildInfo().isDebugBuild();
    }
}
