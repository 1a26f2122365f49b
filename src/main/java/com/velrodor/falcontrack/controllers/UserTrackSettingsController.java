/*
 * Presents the location sharing settings screen. It reads the user's sharing configuration from
 * the user model, turns it into labels on the view, and saves edits back through the user model.
 * Tracking state comes from the LocationTracker singleton, which calls this controller back as a
 * listener. While tracking, it asks the static map gateway for a map of the current position and
 * shows the reply when a matching event arrives on the bus. onCreate adds the listener,
 * onDependenciesResolved loads the config and subscribes, and onDestroy removes both.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.datatype.ICalendar;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.mobile.mvp.Presenter;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.falcontrack.domain.location.ILocationChangeListener;
import com.velrodor.falcontrack.domain.location.LocationSharingModel;
import com.velrodor.falcontrack.domain.location.LocationTracker;
import com.velrodor.falcontrack.domain.subscriptions.FTPeer2PeerIO;
import com.velrodor.falcontrack.domain.subscriptions.FTUserModel;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.sync.dtos.LocationSharingConfigDTO;
import com.velrodor.falcontrack.sync.dtos.ShareFrequencyDTO;
import com.velrodor.falcontrack.sync.dtos.StaticMapDTO;
import com.velrodor.falcontrack.sync.dtos.StaticMapOutDTO;
import com.velrodor.falcontrack.sync.gateways.StaticMapGateway;
import com.velrodor.falcontrack.util.CalendarResolver;
import com.velrodor.falcontrack.views.ITrackSettingsView;
import com.velrodor.falcontrack.views.IUserTrackSettingsView;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;

/**
 * Also serves as the permission callback handed to the parent view and as a bus subscriber, so it
 * takes events from the view, the tracker and the sync layer.
 */
public class UserTrackSettingsController extends Presenter<IUserTrackSettingsView> implements ILocationChangeListener {

    /**
     * Loaded from the user model in onDependenciesResolved; handlers change its fields and then
     * call saveConfiguration, which asks the user model to persist its configuration.
     */
    private LocationSharingConfigDTO config;
    /**
     * Once set, updateTrackingView keeps the controller's own tracking value instead of re-reading
     * the tracker. updateTrackingView clears it after that one pass.
     */
    private boolean configChanged;
    /**
     * The controller's idea of whether sharing is on. The switch handler sets it, and
     * updateTrackingView re-reads it from the tracker unless configChanged is set.
     */
    private boolean tracking;
    /**
     * Set when a map was wanted but no location existed yet, so onVeryFirstLocationUpdate knows to
     * retry the request.
     */
    private boolean awaitingFirstLocation;

    public UserTrackSettingsController(IUserTrackSettingsView view) {
        super(view);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocationTracker.getInstance().addLocationChangeListener(this);
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        // Only NetResponseProcessingCompletedEvent is acted on in onEvent; the failure
        // subscription is handed on to super.onEvent with no extra handling here.
        mEventBus.subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        mEventBus.subscribe(FailureResponseDTO.CLASS_NAME, this);
        // config must be set before the two calls below, since both read it.
        config = ((FTUserModel)MessengerFactory.getInstance().getUserModel()).getLocationSharingConfiguration();
        updateTrackingView();
        updateSettingsLabels();
        LocationTracker.getInstance().onSyncAdapterAvailable();
    }

    private void updateTrackingView() {
        // After a settings change while tracking, the tracker is not re-read and no new map is
        // requested; only the pulse animation is refreshed.
        if (!configChanged) {
            tracking = LocationTracker.getInstance().isListeningUpdates();
            if (tracking) {
                requestStaticMap();
            }
        }
        configChanged = false;
        if (tracking) {
            getView().startPulseAnimation();
        } else {
            // When not tracking, labels are rebuilt and the map and pulse are cleared.
            updateSettingsLabels();
            getView().hideStaticMapView();
            getView().stopPulseAnimation();
        }
    }

    private void updateSettingsLabels() {
        ShareFrequencyDTO freq = config.frequency;
        String trackFrequencyLabel;
        // A choice of -1 with a value of 0 means no interval has been chosen yet.
        if (freq.mFrequencyChoice == -1 &&
                freq.mFrequencyValue == 0) {
            trackFrequencyLabel = "Set sharing interval";
        } else {
            trackFrequencyLabel = TrackFrequencyController.getResolvedLabel(config.frequency, false);
        }
        getView().setTrackFrequencyLabel(trackFrequencyLabel);

        String followerGroupLabel;

        // Works on a copy of the uuids so that entries matched to stored groups can be struck off,
        // leaving only the unknown ones.
        IGenericList<String> uuidList = mMobilePlatformFactory.newList();
        if (config.followerGroupUuidList != null) {
            uuidList.addAll(config.followerGroupUuidList);
        }
        if (uuidList.size() == 0) {
            followerGroupLabel = "Share to : " + "All Followers";
        } else {
            IGenericList<GroupDTO> items = ((FalconTrackDAOFactory) mMobilePlatformFactory.getDAOFactory()).getGroupDAO().
                    getRecordListByColumnIn("group_uuid", uuidList);
            if (items != null) {
                IGenericList<String> labels = mMobilePlatformFactory.newList();
                for (GroupDTO item : items) {
                    labels.add(item.group_label);
                    // Example: config holds [a, b] and only group a, labelled Family, is found.
                    // The label becomes "Share to : Family", b stays in uuidList, and b is then
                    // removed from the config and saved.
                    uuidList.remove(item.group_uuid);
                }
                followerGroupLabel = "Share to : " + mStringUtils.toCSVString(labels, ", ");
            } else {
                followerGroupLabel = "Share to : " + "All Followers";
            }
            if (uuidList.size() > 0) {
                removeItemsAndSave(config.followerGroupUuidList, uuidList);
            }
        }
        getView().setTrackFollowerGroupLabel(followerGroupLabel);

        // A stop location takes precedence over a stop time. Without a place label, the raw
        // latitude and longitude are shown.
        if (config.shareTillLocation != null) {
            if (config.placeLabel != null) {
                getView().setTrackTillPlaceLabel("Share my location till " + config.placeLabel);
            } else {
                getView().setTrackTillPlaceLabel("Share my location till " +
                        config.shareTillLocation.latitude + " : " + config.shareTillLocation.longitude);
            }
        } else if (config.shareTillTimeInMillis > 0) {
            ICalendar c = CalendarResolver.getInstance().newCalendar();
            c.setDateTimeMillis(config.shareTillTimeInMillis);
            String label = c.getDateTimeLabel("EEE, MMM d, h:mm a");
            getView().setTrackTillTimeLabel("Share my location till " + label);
        } else {
            getView().setTrackTillTimeLabel("Share my location till time / place?");
        }
        if (mStringUtils.isNullOrEmpty(config.sharingStatus)) {
            getView().setTrackStatusLabel("Enter sharing status...");
        } else {
            getView().setTrackStatusLabel(config.sharingStatus);
        }
        updateFollowingLabel();

        getView().setAutoAcceptShareMyLocationValue(config.autoAcceptShareMyLocationRequests == 1);
        getView().setAutoAcceptViewOthersLocationValue(config.autoAcceptViewOthersLocationInvites == 1);
    }

    private void updateFollowingLabel() {
        String followingGroupLabel;

        // Same pruning as the follower label, applied to the following group list.
        IGenericList<String> uuidList = mMobilePlatformFactory.newList();
        if (config.followingGroupUuidList != null) {
            uuidList.addAll(config.followingGroupUuidList);
        }
        if (uuidList.size() == 0) {
            followingGroupLabel = "Viewing : " + "All Following";
        } else {
            IGenericList<GroupDTO> items = ((FalconTrackDAOFactory) mMobilePlatformFactory.getDAOFactory()).getGroupDAO().
                    getRecordListByColumnIn("group_uuid", uuidList);
            if (items != null) {
                IGenericList<String> labels = mMobilePlatformFactory.newList();
                for (GroupDTO item : items) {
                    labels.add(item.group_label);
                    uuidList.remove(item.group_uuid);
                }
                followingGroupLabel = "Viewing : " + mStringUtils.toCSVString(labels, ", ");
            } else {
                followingGroupLabel = "Viewing : " + "All Following";
            }
            if (uuidList.size() > 0) {
                removeItemsAndSave(config.followingGroupUuidList, uuidList);
            }
        }
        getView().setTrackFollowingGroupLabel(followingGroupLabel);
    }

    /**
     * Only reached with a non-null list, because a null list leaves uuidList empty. Saves once
     * after all removals.
     */
    private static void removeItemsAndSave(IGenericList<String> list, IGenericList<String> uuidList) {
        for (String uuid : uuidList) {
            list.remove(uuid);
        }
        saveConfiguration();
    }

    private void requestStaticMap() {
        if (LocationTracker.getInstance().getCurrentLocation() != null) {
            awaitingFirstLocation = false;
            StaticMapOutDTO dto = new StaticMapOutDTO();
            dto.centerLatitude = LocationTracker.getInstance().getCurrentLocation().latitude;
            dto.centerLongitude = LocationTracker.getInstance().getCurrentLocation().longitude;
            // Requests a 230 by 200 image at zoom 17, centred on the tracker's current location.
            dto.zoomLevel = 17;
            dto.width = 230;
            dto.height = 200;
            // onEvent shows only map results whose request type equals this same UserDTO class
            // name.
            dto.entityName = UserDTO.CLASS_NAME;
            ((StaticMapGateway) mSyncAdapter.getSyncGateway(StaticMapGateway.CLASS_NAME)).
                    fireLoadStaticMapRequest(dto, false);
        } else {
            awaitingFirstLocation = true;
        }
    }

    public void onTripStartStopSwitchClick(boolean listening) {
        // Repeated reports of the current state are ignored, so tracking is never started or
        // stopped twice.
        if (tracking == listening) {
            return;
        }
        tracking = listening;
        if (tracking) {
            getView().startPulseAnimation();
            // Tracking starts right away only when permission is already held; otherwise the
            // parent view is asked to check for permission, with this controller passed to it.
            if (((ITrackSettingsView) getView().getParentView()).isLocationPermissionGranted()) {
                onLocationPermissionGranted();
            } else {
                ((ITrackSettingsView) getView().getParentView()).checkForLocationPermission(this);
            }
        } else {
            getView().stopPulseAnimation();
            getView().hideStaticMapView();
            // Stopping hides the map at once, without waiting for the tracker's
            // onStoppedListeningUpdates callback.
            LocationSharingModel.getInstance().userStoppedTracking(false);
        }
    }

    public void onPostLocationPermissionGrantedSwitchToMap() {
        ((FTPeer2PeerIO)MessengerFactory.getInstance().getPeer2PeerIO()).sendUserStartedViewingAllEvent();
    }

    public void onLocationPermissionGranted() {
        // Tells the sharing model that tracking has started, then requests a map, or marks that
        // one is owed if there is no location yet.
        LocationSharingModel.getInstance().userStartedTracking(false);
        requestStaticMap();
    }

    public void onTrackFollowerGroupItemClick() {
        getView().showGroupListView(GroupListController.LAUNCH_MODE_FOLLOWERS);
    }

    public void onTrackStatusItemClick() {
        getView().showTrackStatusLabelEditView();
    }

    public void onTrackStatusEditCloseIconClick() {
        getView().hideTrackStatusLabelEditView();
    }

    public void onTrackTillItemClick() {
        getView().showTrackTillView();
    }

    public void onTrackStatusEditDoneIconClick(String label) {
        config.sharingStatus = label;
        saveConfiguration();
        getView().setTrackStatusLabel(label);
        getView().hideTrackStatusLabelEditView();
    }

    public void onTrackFollowingGroupItemClick() {
        getView().showGroupListView(GroupListController.LAUNCH_MODE_FOLLOWING);
    }

    public void onAutoAcceptShareMyLocationSelect(boolean status) {
        // The incoming flag is inverted before use, so true is shown unchecked and saved as 0.
        status = !status;
        getView().setAutoAcceptShareMyLocationValue(status);
        config.autoAcceptShareMyLocationRequests = status == true ? 1: 0;
        saveConfiguration();
    }

    public void onAutoAcceptViewOthersLocationSelect(boolean status) {
        // Same inversion: the stored value is 1 only when false was passed in.
        status = !status;
        getView().setAutoAcceptViewOthersLocationValue(status);
        config.autoAcceptViewOthersLocationInvites = status == true ? 1: 0;
        saveConfiguration();
    }

    public void onTrackConfigurationChanged(LocationSharingConfigDTO result) {
        // The result argument is not read; labels come from the shared config object.
        updateSettingsLabels();
        if (!tracking) {
            // Changing a setting while sharing is off turns sharing on through the normal switch
            // path, including the permission check.
            onTripStartStopSwitchClick(true);
        } else {
            configChanged = true;
            updateTrackingView();
        }
    }

    public void onTrackLiveTrackingItemClick() {
        getView().showTrackFrequencyView();
    }

    public void onTrackFrequencyChanged(ShareFrequencyDTO result) {
        updateSettingsLabels();
        // Same flow as a configuration change: start tracking if off, else keep the tracking flag
        // and refresh the animation.
        if (!tracking) {
            onTripStartStopSwitchClick(true);
        } else {
            configChanged = true;
            updateTrackingView();
        }
    }

    @Override
    public void onLocationUpdate(LocationDTO location) {

    }

    @Override
    public void onVeryFirstLocationUpdate(LocationDTO location) {
        // Only a map request that earlier found no location is retried here.
        if(awaitingFirstLocation) {
            requestStaticMap();
        }
    }

    @Override
    public void onStartedListeningUpdates() {
        // Both start and stop callbacks re-read the tracker, because configChanged is false
        // outside a settings change.
        updateTrackingView();
    }

    @Override
    public void onStoppedListeningUpdates() {
        updateTrackingView();
    }

    private static void saveConfiguration() {
        ((FTUserModel)MessengerFactory.getInstance().getUserModel()).saveLocationSharingConfiguration();
    }

    @Override
    public void onEvent(IEvent event) {
        // Events that arrive during teardown or with no view attached are dropped before any
        // handling.
        if(mIsDestroying || getView() == null) {
            return;
        }
        super.onEvent(event);
        if(event.isInstanceOf(NetResponseProcessingCompletedEvent.class)) {
            NetResponseProcessingCompletedEvent ev = (NetResponseProcessingCompletedEvent)event;
            // Other result types and request types that share this event are ignored.
            if (ev.mProcessedResultDTO != null &&
                    ev.mProcessedResultDTO.isInstanceOf(StaticMapDTO.class)) {
                if (mStringUtils.areXAndYEqual(ev.mRequestType, UserDTO.CLASS_NAME)) {
                    StaticMapDTO mapDataModel = (StaticMapDTO) ev.mProcessedResultDTO;
                    getView().setStaticMapDataModelAndShow(mapDataModel);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate and onDependenciesResolved, so the tracker singleton and the bus hold no
        // reference to this controller after destruction.
        LocationTracker.getInstance().removeLocationChangeListener(this);
        mEventBus.unsubscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(FailureResponseDTO.CLASS_NAME, this);
        super.onDestroy();
    }
}
