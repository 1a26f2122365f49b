/*
 * Turns a member's geo events into timeline rows, one cached window of days at a time, and asks
 * for more history when the cache runs dry. onModelUpdate slides the window and calls
 * loadCachedDayModels, which reads day models between availableTillDateTime and nowDateTime. It
 * converts each day into rows through GeoTimelineViewModel and then notifies the callback. When
 * the window holds no days, control passes to loadNextSetOfTimeLineActivities. That method either
 * hands off to FollowingGeoGroupModelLoader or starts a network sync of a 30-day range. The public
 * flags loadingCompleted, reachedEnd and progress record which of these outcomes happened last.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.datatype.ICalendar;
import com.tortalia.core.datatype.IDateTime;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.sync.dtos.SyncStatsDTO;
import com.velrodor.falcontrack.domain.geofence.DayTxnModel;
import com.velrodor.falcontrack.domain.geofence.FollowingGeoGroupModelLoader;
import com.velrodor.falcontrack.domain.track.TrackMemberModel;
import com.velrodor.falcontrack.services.SyncService;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.GeoEventDTO;
import com.velrodor.falcontrack.util.CalendarResolver;

public class GeoTimelineLoader extends VanilaObject {
    /**
     * Fields are initialised in textual order, so this must stay above stringUtils, which is
     * derived from it.
     */
    private IMobilePlatformFactory platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
    private IStringUtils stringUtils = platformFactory.getStringUtils();

    public IGenericList<DayTxnModel> dayTxnList;
    public IGenericList<TimelineActivityModel> dayTimelineActivityList;
    public TrackMemberModel memberModel;
    public IGeoTimelineLoaderCallback callback;
    public boolean loadingCompleted;
    public boolean reachedEnd;      // when calendar reaches joined date.
    /**
     * True while a load is under way; set back to false only when the callback is about to fire.
     */
    public boolean progress;

    // data part ------------------

    private IDateTime availableTillDateTime;
    /**
     * Upper bound of the cache window; it starts at construction time and is later replaced by the
     * previous lower bound in onModelUpdate.
     */
    private IDateTime nowDateTime;

    // ------------------------------

    public interface IGeoTimelineLoaderCallback {
        public void onLoadingComplete(GeoTimelineLoader loader);
    }

    /**
     * memberModel and its timeLineModel must be non-null, since both are dereferenced here. If
     * availableTillDay is still null, the lower bound stays null until onModelUpdate fills it.
     */
    public GeoTimelineLoader(TrackMemberModel memberModel, IGeoTimelineLoaderCallback callback) {
        this.memberModel = memberModel;
        this.callback = callback;

        this.dayTxnList = platformFactory.newList();
        this.dayTimelineActivityList = platformFactory.newList();
        this.reachedEnd = false;
        this.loadingCompleted = false;
        this.progress = true;
        nowDateTime = platformFactory.newDateTime();

        ICalendar availableTillDay = this.memberModel.timeLineModel.availableTillDay;
        if (availableTillDay != null) {
            availableTillDateTime = availableTillDay.getDateTime();
        }
    }

    /**
     * Reads the day models between the two window bounds and passes dayTxnList along with the
     * range. With no result it falls through to fetching the next period. Otherwise it appends the
     * days and their rows, using a fresh GeoTimelineViewModel per day, and marks the load
     * complete.
     */
    private void loadCachedDayModels() {
        IGenericList<DayTxnModel> dayTxnModels = memberModel.timeLineModel.getDayGeoModelsTill(
                CalendarResolver.getInstance().newCalendar(availableTillDateTime), CalendarResolver.getInstance().newCalendar(nowDateTime), dayTxnList);
        if (dayTxnModels.size() == 0 || dayTxnModels.size() <= 0) {
            loadNextSetOfTimeLineActivities();
            return;
        }
        dayTxnList.addAll(dayTxnModels);
        for (DayTxnModel dayTxnModel : dayTxnModels) {
            GeoTimelineViewModel geoTimelineViewModel = new GeoTimelineViewModel();
            IGenericList<TimelineActivityModel> modelIGenericList = geoTimelineViewModel.applyModel(memberModel, dayTxnModel);
            if (modelIGenericList.size() > 0) {
                dayTimelineActivityList.addAll(modelIGenericList);
            }
        }
        this.reachedEnd = false;
        this.loadingCompleted = true;
        this.progress = false;
        callback.onLoadingComplete(this);
        // The callback has already fired at this point. A window that yielded only one day with no
        // events still starts the next period, so the timeline does not stall on an empty day.
        if (dayTxnModels.size() == 1) {
            DayTxnModel dayTxnModel = dayTxnModels.get(0);
            if (dayTxnModel.isEmpty()) {
                loadNextSetOfTimeLineActivities();
            }
        }
    }

    /*
     * Loads the next 30 day period of the timeline, from cache or from the network, until memberCreatedAt.
     */
    public void loadNextSetOfTimeLineActivities() {
        // Any missing prerequisite returns silently and leaves the flags and the callback
        // untouched.
        if (memberModel == null || memberModel.timeLineModel == null || memberModel.timeLineModel.availableTillDay == null ||
                PlatformFactoryLocator.getPlatformFactory() == null || platformFactory == null)
            return;

        FalconTrackDAOFactory daoFactory = (FalconTrackDAOFactory) platformFactory.getDAOFactory();
        // The stats record for this member's geo events bounds what has already been synced; when
        // there is no record, both times become 0, which the code below treats as never synced.
        SyncStatsDTO geoEventSyncStats = daoFactory.getSyncStatsDAO().getRecordByEntityUuid(memberModel.member.member_uuid, GeoEventDTO.CLASS_NAME);
        long syncFromTime = ((geoEventSyncStats == null) ? 0 : geoEventSyncStats.syncFromDateTime);
        long syncToTime = ((geoEventSyncStats == null) ? 0 : geoEventSyncStats.syncToDateTime);
        IGenericList<Long> timeList = platformFactory.newList();
        timeList.add(syncFromTime);
        timeList.add(syncToTime);
        syncFromTime = timeList.get(0);
        syncToTime = timeList.get(1);

        // Truncated to midnight so it compares like-for-like with cachedTime, which is also taken
        // without time of day.
        IDateTime syncFromDateTime = CalendarResolver.getInstance().newCalendar(syncFromTime).getDateWithOutTime();
        long cachedTime, syncedFromTime;
        cachedTime = memberModel.timeLineModel.availableTillDay.getDateWithOutTime().getTimeInMilliseconds();
        syncedFromTime = syncFromDateTime.getTimeInMilliseconds();
        if (isDebugBuild()) {
            System.out.println("Timeline : Sync from = " + platformFactory.newDateTime(syncFromTime).stringify());
            System.out.println("Timeline : Sync to = " + platformFactory.newDateTime(syncToTime).stringify());
            System.out.println("Timeline : Cache Time = " + platformFactory.newDateTime(cachedTime).stringify());
            System.out.println("Timeline : Synced Time = " + platformFactory.newDateTime(syncedFromTime).stringify());
        }

        // a previous sync exists and the cache reaches beyond its start.
        if (syncFromTime > 0 && cachedTime > syncedFromTime) {
            // Only the flags change here; the callback is not called on this path.
            this.reachedEnd = false;
            this.loadingCompleted = false;
            this.progress = true;
            FollowingGeoGroupModelLoader.getInstance().loadNextSetOfTimeLineEvents(memberModel, 30);
            return;
        }

        long fromTime, toTime;
        // Never synced: with now on day 100, the window is day 70 00:00 to day 100 00:00.
        // Otherwise the window ends exactly at syncFromTime and starts 30 days earlier at
        // midnight, extending history backwards without a gap.
        if ((syncFromTime == 0) || (syncToTime == 0)) {
            ICalendar calendar = CalendarResolver.getInstance().newCalendar(nowDateTime);
            toTime = calendar.getDateWithOutTime().getTimeInMilliseconds();
            calendar.addDaysOfMonth(-30);
            fromTime = calendar.getDateWithOutTime().getTimeInMilliseconds();
        } else {
            IDateTime created = platformFactory.newDateTime(syncFromTime);
            ICalendar calendar = CalendarResolver.getInstance().newCalendar(created);
            calendar.addDaysOfMonth(-30);
            fromTime = calendar.getDateWithOutTime().getTimeInMilliseconds();
            toTime = syncFromTime;
        }

        // indicate that date is reached to limits
        if (fromTime <= memberModel.member.created_at && toTime <= memberModel.member.created_at) {
            // Stopping only applies once some sync has happened; with both times 0 the code still
            // falls through to a network sync.
            if ((syncFromTime != 0) || (syncToTime != 0)) {
                // this is a normal end condition of timeline. but for first time, this is improper end.
                System.out.println("GeoTimelineDebug : reached end : for " + memberModel);
                this.reachedEnd = true;
                this.loadingCompleted = true;
                this.progress = false;
                callback.onLoadingComplete(this);
                return;
            }
        }

        // The sync service takes a list, so the single member is wrapped in one. The flags are set
        // to in-progress, and the callback is not called from here.
        IGenericList<TrackMemberModel> memberModels = platformFactory.newList();
        memberModels.add(memberModel);
        this.reachedEnd = false;
        this.loadingCompleted = false;
        this.progress = true;
        logDebug("GeoTimelineDebug : " + memberModel + " : network : ");
        SyncService.getInstance().syncGeoEvents(memberModels, platformFactory.getSyncAdapter(), fromTime, toTime, null);
    }

    /**
     * A null onModel counts as an update for this member. Nothing happens until the model has an
     * availableTillDay.
     */
    public void onModelUpdate(TrackMemberModel onModel) {
        if (memberModel.timeLineModel.availableTillDay == null)
            return;
        if (availableTillDateTime == null)
            availableTillDateTime = memberModel.timeLineModel.availableTillDay.getDateTime();
        if (onModel == null || stringUtils.areXAndYEqual(onModel.member.member_uuid, memberModel.member.member_uuid)) {
            // On the very first update both loads run: first the initial window, then the slid
            // one.
            if (dayTxnList.size() == 0) {
                logDebug("onModelUpdate - very first before ");
                loadCachedDayModels();
                logDebug("onModelUpdate - very first after ");
            }
            logDebug("onModelUpdate - subsequent before ");
            // Slides the window backwards. For example, with the bounds at days 90 to 100 and the
            // model now reaching back to day 60, the next read covers days 60 to 90.
            nowDateTime = availableTillDateTime;
            availableTillDateTime = memberModel.timeLineModel.availableTillDay.getDateTime();
            loadCachedDayModels();
            logDebug("onModelUpdate - subsequent after ");
        }
    }

    /**
     * Static: it starts the group-wide load without touching any loader instance.
     */
    public static void loadAllForToday() {
        FollowingGeoGroupModelLoader.getInstance().loadFollowingGeoGroupModel();
    }

    /**
     * A null list counts as empty, the same as a list with no rows.
     */
    public boolean isEmpty() {
        return (dayTimelineActivityList == null || dayTimelineActivityList.size() == 0);
    }

    /**
     * Prints the current window bounds and the row count, but only in debug builds.
     */
    private void logDebug(String log) {
        if (isDebugBuild()) {
            ICalendar fromDate = platformFactory.newCalendar(availableTillDateTime, null);
            ICalendar toDate = platformFactory.newCalendar(nowDateTime, null);
            String fromDateText = fromDate.getDateTimeLabel("EEE MMM dd, yyyy");
            String toDateText = toDate.getDateTimeLabel("EEE MMM dd, yyyy");
            System.out.println("GeoTimelineDebug : " + this.memberModel + " : " + log + dayTimelineActivityList.size() + " from " + fromDateText + " to " + toDateText);
        }
    }

    private boolean isDebugBuild() {
        return platformFactory.getBuildInfo().isDebugBuild();
    }

    @Override
    public String toString() {
        return this.memberModel.toString();
    }
}
