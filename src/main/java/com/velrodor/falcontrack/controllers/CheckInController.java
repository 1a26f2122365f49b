/*
 * Drives the check-in/out screen. It builds suggested geos from the cached interested-on-me
 * configurations, sorts them by distance and filters them by search phrase, and turns a tapped geo
 * or a searched place into a confirmation dialog. On confirmation it runs a manual geo action
 * through the detection manager, first waiting for a location fix if none is known yet. It returns
 * to the caller when the bus reports that the first resulting event synced or failed. The pending
 * geo, pending confirmed action and fetch reason carry state across these asynchronous steps, so
 * the order of their updates matters.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.AbstractComparator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.location.ILatLngBounds;
import com.tortalia.mobile.location.VanilaLocation;
import com.tortalia.mobile.mvp.Presenter;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.falcontrack.domain.events.GroupChangedEvent;
import com.velrodor.falcontrack.domain.location.ILocationChangeListener;
import com.velrodor.falcontrack.domain.location.LocationSharingModel;
import com.velrodor.falcontrack.domain.location.LocationTracker;
import com.velrodor.falcontrack.domain.location.geofence.GeoConfigCache;
import com.velrodor.falcontrack.domain.location.geofence.GeoDetectionManager;
import com.velrodor.falcontrack.domain.location.geofence.GeoInterestModel;
import com.velrodor.falcontrack.domain.location.geofence.GeoModel;
import com.velrodor.falcontrack.domain.location.geofence.GeoObservationModel;
import com.velrodor.falcontrack.domain.subscriptions.FTUserModel;
import com.velrodor.falcontrack.sync.dtos.GeoActionDTO;
import com.velrodor.falcontrack.sync.dtos.GeoConfigDTO;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GeoEventDTO;
import com.velrodor.falcontrack.sync.dtos.GeoInterestDTO;
import com.velrodor.falcontrack.sync.dtos.GeoObservationDTO;
import com.velrodor.falcontrack.sync.dtos.GeofenceDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.util.LocationUtil;
import com.velrodor.falcontrack.views.ICheckInView;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.util.SpannableStringUtil;

/**
 * The presenter is registered as a location listener only from startLocationFetch. It is removed
 * once a fix with accuracy below 100 arrives, or when the presenter is destroyed.
 */
public class CheckInController extends Presenter<ICheckInView> implements ILocationChangeListener {

    /**
     * Non-empty geos from every interested-on-me configuration. This is the unfiltered source both
     * for the list and for the nearby scan in onUserGeoClick.
     */
    private IGenericList<GeoDTO> suggestedGeos;
    /**
     * Current search text; null or empty means no filter, and suggestedGeos is shown.
     */
    private String               searchPhrase;
    /**
     * Subset of suggestedGeos whose lower-cased label contains the lower-cased phrase; it stays
     * empty when there is no phrase.
     */
    private IGenericList<GeoDTO> filteredGeos;
    /**
     * The last place picked from search results; its label, location and address seed the geo
     * built in onPlacePickerResultClick.
     */
    private GeofenceDTO          geofence;

    /**
     * A geo built here but not yet saved, compared by identity. performGeoAction syncs it once and
     * clears it, and the cancel handler removes it from its group and configuration again.
     */
    private GeoDTO          pendingGeo;
    /**
     * Default interested-on-me configuration, reloaded by each refreshGeoList. Its group is the
     * fallback for new or ungrouped geos, and it must be loaded before showLocationPlaceholder
     * reads it.
     */
    private GeoConfigDTO    defaultGeoConfig;
    /**
     * Events returned by the last manual geo action. Only the first event's uuid is matched
     * against sync results, and while this is non-null, group changes no longer refresh the list.
     */
    private IGenericList<GeoEventDTO> syncEvents;

    // Check-in/out + device location
    private boolean awaitingLocation;      // true while waiting for GPS fix
    private GeoDTO  pendingConfirmedGeo;   // geo waiting for location to fire
    private int     pendingConfirmedType;  // event type of the pending check-in/out
    /**
     * Set to 1 when a fetch was started to show the user's own location, 2 when it was started for
     * a confirmed check-in/out, and 0 after the user cancels location sharing.
     */
    private int locationFetchReason;
    /**
     * Whether the placeholder was last shown with a known location. While this is false, a tap on
     * the placeholder starts a fetch instead of offering a check-in.
     */
    private boolean locationAvailable;

    public CheckInController(ICheckInView viewParam) {
        super(viewParam);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The lists are created here so filterSuggestedGeos and showSuggestionList get non-null
        // lists before dependencies resolve.
        suggestedGeos = mMobilePlatformFactory.newList();
        filteredGeos  = mMobilePlatformFactory.newList();
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();

        // Each subscription here is undone in unsubscribeEvents, which runs
        // from both back and destroy.
        mEventBus.subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        mEventBus.subscribe(FailureResponseDTO.CLASS_NAME, this);
        mEventBus.subscribe(GroupChangedEvent.CLASS_NAME, this);

        getView().setTitleWith("Check In / Out");

        // The list is rebuilt before updateSearchState, so the first render sorts and filters
        // fresh suggestions.
        refreshGeoList();
        updateSearchState();
    }

    private void refreshGeoList() {
        // Loaded first because showLocationPlaceholder, called just below, reads this
        // configuration's group.
        defaultGeoConfig = GeoConfigCache.getInstance().getDefaultInterestedOnMeConfiguration();

        // Show the "my location" placeholder; start a location fetch when none is known yet
        if (LocationTracker.getInstance().getCurrentLocation() == null) {
            showLocationPlaceholder("Fetching my location...", false);

            // A pending check-in/out fetch (reason 2) is kept rather than replaced.
            if (awaitingLocation == false || locationFetchReason != 2) startLocationFetch(1);
        }
        else {
            // A known location marks the placeholder as available, so tapping it can lead to a
            // check-in.
            showLocationPlaceholder("Fetching my location...", true);
        }

        IGenericList<GeoConfigDTO> geoConfigList = GeoConfigCache.getInstance().getInterestedOnMeGeoConfigList();
        IGenericList<GeoDTO>       geoList       = mMobilePlatformFactory.newList();

        for (GeoConfigDTO geoConfig : geoConfigList) {
            // A configuration with no geos adds nothing; if it still has a group, only a debug
            // line is printed.
            if (geoConfig.enriched_geo_list != null && geoConfig.enriched_geo_list.size() > 0) {
                // Baking taggedGeoConfig and taggedGeoGroup in geoObj
                for (GeoDTO geo : geoConfig.enriched_geo_list) {
                    // Every geo, including ones filtered out below, is tagged with its
                    // configuration and group, which the dialog message and performGeoAction read
                    // later.
                    geo.taggedGeoGroup  = geoConfig.enriched_geo_group;
                    geo.taggedGeoConfig = geoConfig;
                }

                for (GeoDTO geo : geoConfig.enriched_geo_list) {
                    // Geos that GeoModel reports as empty are left out of the suggestions.
                    if (GeoModel.getInstance().isEmptyGeo(geo) == false) {
                        geoList.add(geo);
                    }
                }
            }
            else if (geoConfig.enriched_geo_group != null) {
                System.out.println("CheckInDebug : failed to add group " + geoConfig.enriched_geo_group.group_label);
            }
        }

        // Fake All group to get the default list
        GroupDTO group = new GroupDTO();
        group.group_label = "All";
        group.enriched_geo_list = geoList;
        // geo_uuid_list is created only when there are geos; with none, it stays as the new
        // GroupDTO left it.
        if (geoList != null && geoList.size() > 0) {
            group.geo_uuid_list = mMobilePlatformFactory.newList();
        }
        GeoModel.getInstance().fillDefaultGroupGeoList(group, null);
        // filteredGeos is rebuilt from the new list for the current search phrase.
        suggestedGeos = geoList;
        filterSuggestedGeos();
    }

    private void showLocationPlaceholder(String geo_label, boolean isAvailable) {
        // Recorded before binding, so the flag reflects this call even if the bind below fails.
        locationAvailable =isAvailable;

        VanilaLocation location = LocationTracker.getInstance().getCurrentLocation();

        // A throwaway circle geo in the default group, built only to show the user's position in
        // the header view; it is not added to any list. The location passed may be null.
        GeoDTO geoDTO = GeoModel.getInstance().newCircleGeo(defaultGeoConfig.enriched_geo_group, location, -1, false);
        geoDTO.geo_label = geo_label;
        geoDTO.geo_address = "Make sure location is on";

        // Coordinates are copied only when a fix exists; otherwise the geo keeps what newCircleGeo
        // gave it.
        if(location != null) {
            geoDTO.geo_longitude = location.longitude;
            geoDTO.geo_latitude= location.latitude;
        }
        geoDTO.taggedGeoGroup   = defaultGeoConfig.enriched_geo_group;

        // A bind failure is only printed; the availability flag stays as already set.
        try {
            getView().getUserLocationView().getDataBinder().onBind(geoDTO, true);
        }
        catch (VanilaException e) {
            e.printStackTrace();
        }
    }

    private void updateSearchState() {
        // With no phrase, the place-search views are hidden and all suggestions are shown.
        // Otherwise a place search is dispatched and the filtered list is shown;
        // onFilterForwardListBySearchPhrase repeats this branching.
        if (mStringUtils.isNullOrEmpty(searchPhrase) == true) {
            getView().hideGooglePlacesHeaderView();
            getView().hideGooglePlacesRecyclerView();
            getView().hideNoSearchResultLabel();

            showSuggestionList(suggestedGeos);
        }
        else {
            getView().showGooglePlacesHeaderView();
            getView().showGooglePlacesRecyclerView();

            getView().dispatchSearchGooglePlacesQuery(searchPhrase);

            showSuggestionList(filteredGeos);
        }
    }

    private void showSuggestionList(IGenericList<GeoDTO> dataSet) {
        // A null or empty list shows the no-data label instead of the list.
        if(dataSet == null || dataSet.isEmpty() == true) {
            getView().showNoDataLabelAndHideList();
            getView().setNoDataLabel("No suggested places");
        }
        else {
            getView().hideNoDataLabelAndShowList();

            // Sorts in place, nearest first, from the current location. A new empty cache per sort
            // means each geo uuid is measured once per sort.
            dataSet.sortBy(new DistanceComparator(LocationTracker.getInstance().getCurrentLocation(), mMobilePlatformFactory.newMap()));
            getView().setDataModel(dataSet);
        }
    }

    /**
     * Handles place search results: zero results show the no-result label under the search header;
     * otherwise the results go to the view as given.
     */
    public void onGooglePlaceSearchResult(Object queryResult, int queryResultSize) {
        if (queryResultSize == 0) {
            getView().showGooglePlacesHeaderView();
            getView().showNoSearchResultLabel();
        }
        else {
            getView().hideNoSearchResultLabel();
            getView().setGooglePlaceSearchResults(queryResult);
        }
    }

    /**
     * Turns a picked search place into an unsaved geo in the default group and opens the
     * confirmation dialog for it.
     */
    public void onPlacePickerResultClick(String name, String address, VanilaLocation coordinates, ILatLngBounds viewPort) {
        // Set up the geofence from picked place
        geofence           = new GeofenceDTO();
        geofence.label     = name;
        geofence.location  = coordinates;
        geofence.address   = address;

        IGenericList<VanilaLocation> polygon = mMobilePlatformFactory.newList();
        // The viewport's south-west and north-east corners become the polygon. With no viewport,
        // or if reading a corner fails, geofence.polygon stays unset.
        if (viewPort != null) {
            try {
                polygon.add(viewPort.getSouthWest());
                polygon.add(viewPort.getNorthEast());

                geofence.polygon = polygon;
            }
            catch (VanilaException e) {
                e.printStackTrace();
            }
        }

        getView().hideSoftKeyboard();

        // coordinates must be non-null, since its longitude and latitude are read right below.
        GeoDTO geoDTO = GeoModel.getInstance().newCircleGeo(defaultGeoConfig.enriched_geo_group, geofence.location, -1, true);
        geoDTO.geo_label   = geofence.label;
        geoDTO.geo_longitude = geofence.location.longitude;
        geoDTO.geo_latitude= geofence.location.latitude;
        geoDTO.geo_address = geofence.address;

        geoDTO.taggedGeoGroup   = defaultGeoConfig.enriched_geo_group;

        // Kept as pendingGeo so that confirming syncs it first and cancelling removes it again.
        pendingGeo = geoDTO;
        getView().showCheckinConfirmationDialog(geoDTO);
        getView().setCheckinDialogInfoLabel(buildSelectionMessage(geoDTO));
    }

    public void onCheckinSearchCrossIconClick() {
        // Only the view is changed here; searchPhrase and the shown suggestions are left as they
        // are.
        getView().setSearchFieldEmpty();
        getView().hideGooglePlacesRecyclerView();
        getView().hideNoSearchResultLabel();
    }

    public void onUserGeoClick(GeoDTO selectedGeoObj) {
        getView().hideSoftKeyboard();

        // Without a known location, the tap only starts a reason-1 fetch; once the fix arrives,
        // the placeholder becomes tappable.
        if (locationAvailable == false) {
            startLocationFetch(1);
            return;
        }

        //Search if any proper geo can be found near to user current position
        GeoDTO scannedGeo = null;
        // The first suggested geo closer than 200 by distanceMeters wins, in the list's current
        // order. For example, a geo 150 away is checked into instead of creating a new geo at the
        // user's spot.
        for (GeoDTO geo : suggestedGeos) {
            double distance = distanceMeters(geo.geo_latitude, geo.geo_longitude, selectedGeoObj.geo_latitude, selectedGeoObj.geo_longitude);
            if (distance < 200) {
                scannedGeo = geo;
                break;
            }
        }
        if (scannedGeo != null) {
            onGeoClick(scannedGeo);
        }
        else {
            // Show the confirmation message
            pendingGeo = selectedGeoObj;
            // With no nearby geo, the placeholder geo itself becomes the pending geo, to be synced
            // on confirmation.
            getView().showCheckinConfirmationDialog(selectedGeoObj);
            getView().setCheckinDialogInfoLabel(buildSelectionMessage(pendingGeo));
        }
    }

    public void onGeoClick(GeoDTO selectedGeoObj) {
        getView().hideSoftKeyboard();

        // A geo with no group, or a group without a uuid, falls back to the default group, so the
        // message can name a group.
        if (selectedGeoObj.taggedGeoGroup == null || selectedGeoObj.taggedGeoGroup.group_uuid == null) {
            selectedGeoObj.taggedGeoGroup = defaultGeoConfig.enriched_geo_group;
        }

        // Show the confirmation message
        getView().showCheckinConfirmationDialog(selectedGeoObj);
        getView().setCheckinDialogInfoLabel(buildSelectionMessage(selectedGeoObj));
    }

    /**
     * For example, geo Office in group Work gives "You have selected Office in Work. Please select
     * the action." with both names spanned in the given colour. geo.taggedGeoGroup must be
     * non-null.
     */
    private static ISpannableStringBuilder buildSelectionMessage(GeoDTO geo) {
        ISpannableStringBuilder msg = SpannableStringUtil
            .getNewSpannableStringBuilder("You have selected ")
            .appendString(geo.geo_label)
            .appendString(" in ")
            .appendString(geo.taggedGeoGroup.group_label)
            .appendString(". Please select the action.");

        SpannableStringUtil.spanText("#3F3B40", 1, msg, geo.geo_label);
        SpannableStringUtil.spanText("#3F3B40", 1, msg, geo.taggedGeoGroup.group_label);

        return msg;
    }

    public void onGeoClickConfirmationClick(GeoDTO geo, int eventType) {
        // The choice is stored first so a fetch started here can replay it from onLocationUpdate.
        // The progress stays up until a sync result or an error message hides it.
        pendingConfirmedGeo = geo;
        pendingConfirmedType  = eventType;

        getView().showProgress("Please wait, syncing...", true);

        if (LocationTracker.getInstance().getCurrentLocation() == null) {
            // With no location yet, the action is deferred behind a reason-2 fetch.
            startLocationFetch(2);
        } else {
            performGeoAction(geo, eventType);
        }
    }

    private void performGeoAction(GeoDTO geo, int eventType) {
        // Geos built on this screen (the placeholder or a picked place) carry no configuration and
        // get the default one.
        if (geo.taggedGeoConfig == null) {
            geo.taggedGeoConfig = defaultGeoConfig;
        }

        if (geo.taggedGeoInterest == null) {
            // Creates and attaches an interest for the geo when none is tagged yet.
            geo.taggedGeoInterest = GeoInterestModel.getInstance().fillAndGetGeoInterestOnGeoAdded(geo.taggedGeoConfig, geo);
        }

        // An identity check: only the unsaved geo from this screen is synced to the default group
        // before acting. pendingGeo is cleared so the sync happens once.
        if (geo == pendingGeo) {
            IGenericList<GroupDTO> inGroupList = mMobilePlatformFactory.newList();
            inGroupList.add(defaultGeoConfig.enriched_geo_group);
            GeoModel.getInstance().syncGeo(geo, geo.taggedGeoInterest, inGroupList, null, true, geo.CRUDOperation);

            pendingGeo = null;
        }

        // Used when no interest could be filled: it takes the configuration's interest whose
        // geo_uuid matches, and if several match, the last one wins.
        if (geo.taggedGeoInterest == null) {
            for (GeoInterestDTO geoInterestDTO : geo.taggedGeoConfig.geo_interest_list) {
                if (geoInterestDTO.geo_uuid.equals(geo.geo_uuid) == true) {
                    geo.taggedGeoInterest = geoInterestDTO;
                }
            }
        }

        GeoDetectionManager detectionManager = GeoDetectionManager.getInstance();
        GeoObservationModel observationModel = GeoObservationModel.getInstance();
        // Event type 2 picks the default out action; any other type picks the default in action.
        String actionUuid = (eventType != 2) ? observationModel. getDefaultActionInUuid() : observationModel.getDefaultActionOutUuid();
        GeoObservationDTO observation = observationModel.getGeoObservationDTO(geo, eventType);
        GeoActionDTO action = observationModel.getGeoActionDTO(observation, actionUuid);

        // onEvent waits for the events returned here. If either lookup fails, progress is hidden,
        // a message is shown, and syncEvents keeps its earlier value.
        if (observation != null && action != null) {
            LocationDTO currentLocation = LocationTracker.getInstance().getCurrentLocation();
            syncEvents = detectionManager.handleManualGeoAction(geo.taggedGeoConfig, geo, observation, action, currentLocation);
        }
        else {
            getView().showProgress(null, false);
            getView().showInfoMessage("Check in/out could not be performed");
        }
    }

    public void onCheckinConfirmationDialogCancelClick(GeoDTO selectedGeoObj) {
        // Cancelling the pending geo undoes its creation: its uuid and object leave its group's
        // lists, and its interest leaves the configuration. taggedGeoGroup and both of its lists
        // must be non-null.
        if (selectedGeoObj == pendingGeo) {
            selectedGeoObj.taggedGeoGroup.geo_uuid_list.remove(selectedGeoObj.geo_uuid);
            selectedGeoObj.taggedGeoGroup.enriched_geo_list.remove(selectedGeoObj);

            if (selectedGeoObj.taggedGeoConfig != null && selectedGeoObj.taggedGeoConfig.geo_interest_list != null) {
                selectedGeoObj.taggedGeoConfig.geo_interest_list.remove(selectedGeoObj.taggedGeoInterest);
            }

            pendingGeo = null;
        }

        // The list is redrawn only when there are suggestions.
        if (suggestedGeos != null && suggestedGeos.size() > 0) {
            showSuggestionList(suggestedGeos);
        }
    }

    /** Rebuilds filteredGeos from suggestedGeos for the current searchPhrase. */
    private void filterSuggestedGeos() {
        // Cleared first, so an empty phrase leaves it empty. Matching is a case-insensitive
        // substring test on geo_label; for example, "off" matches "Head Office".
        filteredGeos.clear();

        if (mStringUtils.isNullOrEmpty(searchPhrase) == false) {
            String convertedGeoLowerCase;
            String geoFilterLowerCase = mStringUtils.toLowerCaseOfX(searchPhrase);

            for (GeoDTO geo : suggestedGeos) {
                convertedGeoLowerCase = mStringUtils.toLowerCaseOfX(geo.geo_label);
                if (mStringUtils.isXContainsY(convertedGeoLowerCase,geoFilterLowerCase)) {
                    filteredGeos.add(geo);
                }
            }
        }
    }

    /**
     * Runs as the search text changes. The phrase is stored before filtering because
     * filterSuggestedGeos reads the field.
     */
    public void onFilterForwardListBySearchPhrase(String newSearchKey) {
        if (mStringUtils.isNullOrEmpty(newSearchKey) == true) {
            getView().hideSearchTextDeleteIcon();
        }
        else {
            getView().showSearchTextDeleteIcon();
        }

        searchPhrase = newSearchKey;

        filterSuggestedGeos();

        if (mStringUtils.isNullOrEmpty(newSearchKey) == false) {
            getView().showGooglePlacesHeaderView();
            getView().showGooglePlacesRecyclerView();

            getView().dispatchSearchGooglePlacesQuery(newSearchKey);

            showSuggestionList(filteredGeos);
        }
        else {
            getView().hideGooglePlacesHeaderView();
            getView().hideGooglePlacesRecyclerView();
            getView().hideNoSearchResultLabel();

            showSuggestionList(suggestedGeos);
        }
    }

    private void returnToCaller() {
        getView().showCallerView();
    }

    @Override
    public void onEvent(IEvent event) {

        // Events that arrive while destroying, or with no view, are dropped.
        if ((mIsDestroying == true) || (getView() == null)) return;

        super.onEvent(event);

        // Geo event posted
        if (event.isInstanceOf(NetResponseProcessingCompletedEvent.class) == true) {
            NetResponseProcessingCompletedEvent processingCompletedEvent = (NetResponseProcessingCompletedEvent) event;

            // Only geo event responses count, and only for the first event of the last manual
            // action, matched by uuid; all others are ignored.
            if (mStringUtils.areXAndYEqual(processingCompletedEvent.mRequestType, GeoEventDTO.CLASS_NAME) == true) {
                String containedObjectUniqueId = processingCompletedEvent.mContainedObjectUniqueId;

                if (syncEvents != null && syncEvents.size() > 0) {
                    String eventUuid = syncEvents.get(0).event_uuid;

                    if (mStringUtils.areXAndYEqual(eventUuid, containedObjectUniqueId) == true) {
                        // Success and failure both hide the progress and return to the caller;
                        // they differ only in the message shown.
                        getView().showInfoMessage("The event synced successfully");
                        getView().showProgress(null, false);
                        returnToCaller();
                    }
                }
            }
        }
        else if (event.isInstanceOf(FailureResponseDTO.class) == true) {
            FailureResponseDTO failureResponseDTO = (FailureResponseDTO) event;
            if (mStringUtils.areXAndYEqual(failureResponseDTO.RequestType, GeoEventDTO.CLASS_NAME) == true) {
                String containedObjectUniqueId = failureResponseDTO.ContainedObjectUniqueId;

                if(syncEvents != null && syncEvents.size() > 0) {
                    String eventUuid = syncEvents.get(0).event_uuid;

                    if (mStringUtils.areXAndYEqual(eventUuid, containedObjectUniqueId) == true) {
                        getView().showInfoMessage("The event will sync when internet available");
                        getView().showProgress(null, false);
                        returnToCaller();
                    }
                }
            }
        }
        else if (event.isInstanceOf(GroupChangedEvent.class) == true) {

            GroupChangedEvent groupChangedEvent = (GroupChangedEvent) event;
            // Group changes refresh the list only while no manual action has produced events, so
            // the screen is not redrawn under a running check-in/out.
            if (groupChangedEvent.group == null || syncEvents != null) return;

            refreshGeoList();
            updateSearchState();
        }
    }

    @Override
    public void onBackPressed() {
        if (null == getView()) return;

        // Unsubscribes before leaving; onDestroy unsubscribes again.
        unsubscribeEvents();

        getView().showCallerView();

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Removes the listener. If a fetch is still running, it also turns single fetch off and
        // stops tracking, undoing startLocationFetch.
        LocationTracker.getInstance().removeLocationChangeListener(this);
        if (awaitingLocation == true) {
            FTUserModel userModel = (FTUserModel) MessengerFactory.getInstance().getUserModel();
            userModel.getLocationSharingConfiguration().frequency.singleFetchOn = false;
            LocationSharingModel.getInstance().userStoppedTracking(true);
            awaitingLocation = false;
        }

        if (suggestedGeos != null) suggestedGeos.clear();
        searchPhrase = null;
        // The lists are nulled here, so nothing that reads them may run after destroy.
        filteredGeos = null;
        suggestedGeos = null;

        unsubscribeEvents();

        super.onDestroy();
    }

    private void unsubscribeEvents() {
        mEventBus.unsubscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(FailureResponseDTO.CLASS_NAME, this);
        mEventBus.unsubscribe(GroupChangedEvent.CLASS_NAME, this);
    }

    private void startLocationFetch(int reason) {
        // Each call overwrites the reason; refreshGeoList avoids replacing a pending reason-2
        // fetch.
        locationFetchReason = reason;
        awaitingLocation = true;

        FTUserModel userModel = (FTUserModel) MessengerFactory.getInstance().getUserModel();
        // Turns on single-fetch mode in the user's sharing frequency, then registers this listener
        // and starts tracking.
        userModel.getLocationSharingConfiguration().frequency.singleFetchOn = true;
        LocationTracker.getInstance().addLocationChangeListener(this);
        LocationSharingModel.getInstance().userStartedTracking(true);
    }

    // Called when the user declines to turn location on
    public void onCancelledLocationSharing() {
        // Hides progress. A pending check-in/out (reason 2) is dropped; otherwise a failure
        // placeholder is shown. The reason then resets to 0.
        LocationSharingModel.getInstance().userStoppedTracking(false);
        getView().showProgress(null, false);
        getView().showInfoMessage("Without location on, check in/out can not be performed");

        if(locationFetchReason == 2) {
            pendingConfirmedGeo = null;
            pendingConfirmedType = 0;
        }
        else {
            showLocationPlaceholder("Failed to fetching my location...", false);
        }

        locationFetchReason = 0;
    }

    @Override
    public void onVeryFirstLocationUpdate(LocationDTO location) {

        // Turns single fetch off after the first fix, then handles the fix like any other update.
        if(awaitingLocation == false) return;

        FTUserModel userModel = (FTUserModel) MessengerFactory.getInstance().getUserModel();
        userModel.getLocationSharingConfiguration().frequency.singleFetchOn = false;

        if (location != null)  onLocationUpdate(location);
    }

    @Override
    public void onLocationUpdate(LocationDTO location) {
        if (awaitingLocation == false) return;

        // Only a fix with accuracy below 100 ends the wait; coarser fixes are ignored while the
        // listener stays registered. For example, 35 finishes the fetch, while 150 keeps waiting.
        if (location.accuracy < 100) {

            // The wait ends before acting, so a later update cannot replay the pending action.
            LocationTracker.getInstance().removeLocationChangeListener(this);
            LocationSharingModel.getInstance().userStoppedTracking(true);
            awaitingLocation = false;

            if(locationFetchReason == 2) {
                // Reason 2 replays the stored check-in/out. Any other reason refreshes the
                // placeholder and re-sorts the list for the new location.
                performGeoAction(pendingConfirmedGeo, pendingConfirmedType);

                pendingConfirmedGeo = null;
                pendingConfirmedType  = 0;
            }
            else {
                showLocationPlaceholder("Fetching my location...", true);
                updateSearchState();
            }
        }
    }

    @Override
    public void onStartedListeningUpdates() {

    }

    @Override
    public void onStoppedListeningUpdates() {

    }

    /**
     * Orders geos by distance from origin, nearest first; a null origin is replaced by a new
     * VanilaLocation.
     */
    private final class DistanceComparator extends AbstractComparator {

        private VanilaLocation            origin;
        private IGenericMap<String, Double> distanceCache;

        DistanceComparator(VanilaLocation origin, IGenericMap<String, Double> distanceCache) {
            this.origin        = origin;
            this.distanceCache = distanceCache;
            if (this.origin == null) this.origin = new VanilaLocation();
        }


        @Override
        public final int compare(Object lhs, Object rhs) {
            GeoDTO geoLHS = (GeoDTO) lhs;
            GeoDTO geoRHS = (GeoDTO) rhs;

            // A geo whose latitude and longitude are both 0 but which has a polygon gets its
            // bounds' centre written back into the geo, so later comparisons use it. If reading
            // the centre fails, the geo keeps 0,0.
            if (geoLHS.geo_latitude == 0 && geoLHS.geo_longitude == 0 && geoLHS.geo_polygon != null) {
                ILatLngBounds bounds = mMobilePlatformFactory.getLocationApi().newLatLngBounds();
                bounds.includeAll(geoLHS.geo_polygon);
                bounds.build();
                try {
                    VanilaLocation center = bounds.getCenter();
                    geoLHS.geo_latitude= center.latitude;
                    geoLHS.geo_longitude = center.longitude;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (geoRHS.geo_latitude == 0 && geoRHS.geo_longitude == 0 && geoRHS.geo_polygon != null) {
                ILatLngBounds bounds = mMobilePlatformFactory.getLocationApi().newLatLngBounds();
                bounds.includeAll(geoRHS.geo_polygon);
                bounds.build();
                try {
                    VanilaLocation center = bounds.getCenter();
                    geoRHS.geo_latitude= center.latitude;
                    geoRHS.geo_longitude = center.longitude;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            double leftLatitude    = geoLHS.geo_latitude;
            double leftLongitude   = geoLHS.geo_longitude;
            double rightLatitude   = geoRHS.geo_latitude;
            double rightLongitude  = geoRHS.geo_longitude;

            // Distances are cached by geo_uuid for this comparator's lifetime, so geos with equal
            // uuids share one value.
            Double left = distanceCache.get(geoLHS.geo_uuid);
            if (left == null) {
                left = distanceMeters(origin.latitude, origin.longitude, leftLatitude, leftLongitude);
                distanceCache.put(geoLHS.geo_uuid, left);
            }

            Double right = distanceCache.get(geoRHS.geo_uuid);
            if (right == null) {
                right = distanceMeters(origin.latitude, origin.longitude,  rightLatitude, rightLongitude);
                distanceCache.put(geoRHS.geo_uuid, right);
            }

            // Distances are compared as doubles, so any gap orders the geos.
            return Double.compare(left, right);
        }
    }

    private static double distanceMeters(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        // Reorders the arguments to longitude-first for LocationUtil.distanceBetween.
        return LocationUtil.distanceBetween(fromLongitude, fromLatitude, toLongitude, toLatitude);
    }
}
