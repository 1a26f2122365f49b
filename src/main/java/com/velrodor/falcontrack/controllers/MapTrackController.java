/*
 * Drives a map screen that shows a marker for each tracked member plus the user's own marker,
 * reacting to the location tracker, the following-member loader and map or camera callbacks.
 * Member data flows from the loader through bindMemberModels into a fresh MarkerCluster:
 * addMemberMarker places each marker and collects the locations the camera should frame, then
 * handleClusterAndBounds fixes overlaps and moves the camera. Updates that arrive while the map is
 * loading, the camera is moving, bounds are pending or auto-adjust is off are parked in
 * pendingModels, pendingImageMarkers or pendingModelRebind, and onCameraPositionChange replays
 * them once the camera settles. viewMode selects which updates apply: all members, one focused
 * member, or only the user's own location. On the first camera settle with no cluster yet, a
 * delayed job loads every followed member.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.mobile.MobilePlatformInfo;
import com.tortalia.mobile.job.AsyncJob;
import com.tortalia.mobile.job.JobManager;
import com.tortalia.mobile.location.ILatLngBounds;
import com.tortalia.mobile.location.ILocationApi;
import com.tortalia.mobile.location.IMarker;
import com.tortalia.mobile.location.IMarkerOptions;
import com.tortalia.mobile.location.VanilaLocation;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.domain.location.ILocationChangeListener;
import com.velrodor.falcontrack.domain.location.LocationTracker;
import com.velrodor.falcontrack.domain.subscriptions.FTPeer2PeerIO;
import com.velrodor.falcontrack.domain.track.LocationModel;
import com.velrodor.falcontrack.domain.track.TrackMemberModel;
import com.velrodor.falcontrack.util.LocationUtil;
import com.velrodor.falcontrack.viewmodel.IGoogleMapCallbacks;
import com.velrodor.falcontrack.viewmodel.MarkerOverlappingFixAlgorithm;
import com.velrodor.falcontrack.views.IImageMarker;
import com.velrodor.falcontrack.views.IMapTrackView;
import com.velrodor.falcontrack.views.IUserMarker;
import com.velrodor.messenger.domain.subscriptions.FollowingMemberModel;
import com.velrodor.messenger.domain.subscriptions.FollowingMemberModelLoader;
import com.velrodor.messenger.domain.subscriptions.IFollowingMemberModelLoaderChangeListener;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public class MapTrackController extends Presenter<IMapTrackView> implements ILocationChangeListener,
        IGoogleMapCallbacks, IFollowingMemberModelLoaderChangeListener  {

    /**
     * Last zoom reported by the camera, reset to the default 17 on member selection;
     * adjustCameraToLocation compares it with 17 to tell whether the user has changed zoom.
     */
    private float zoomLevel;
    /**
     * False means the next camera adjustment fits the bounds of the markers and then sets this
     * back to true; true means later adjustments only re-centre at the current zoom. Most update
     * paths also queue their work while this is false.
     */
    private boolean autoAdjustMap;
    private boolean trafficEnabled;
    private int mapTypeIndex;
    private ILocationApi locationApi;
    /**
     * True from onCreate until onMapAvailable; while set, member binding is deferred through
     * dataBindPending and updateUserMarker does nothing.
     */
    private boolean mapLoading;
    private boolean dataBindPending;
    /**
     * Centre of the last marker bounds that were fitted without a given centre;
     * onAnimationComplete animates to it once and clears it.
     */
    private VanilaLocation pendingAnimateLocation;

    // cache for each track member marker loaded to the track map
    private IGenericList<IImageMarker> markers;

    /**
     * Locations the camera is meant to frame; after handleClusterAndBounds this is the same list
     * object as the current cluster's locations, so changes to one show in the other.
     */
    private IGenericList<VanilaLocation> visibleLocations;
    private FollowingMemberModelLoader<TrackMemberModel> memberModelLoader;
    private MemberDTO selectedMember;
    private boolean initialLoad;

    /**
     * One of the three mode constants below; onCreate starts it in VIEW_ALL_MODE.
     */
    private int viewMode;
    private static final int VIEW_ALL_MODE = 0;
    private static final int FOCUSED_MODE = 1;
    private static final int TO_USER_LOCATION_MODE = 2;

    private MarkerCluster cluster;

    /**
     * Work held back while the camera or bounds are busy, replayed by flushPendingUpdates once the
     * camera reports a new position.
     */
    private IGenericList<TrackMemberModel> pendingModels;
    private IGenericList<IImageMarker> pendingImageMarkers;
    private boolean cameraMoving;
    private boolean pendingModelRebind;

    public MapTrackController(IMapTrackView view) {
        super(view);
    }

    /**
     * Static, so every instance shares the value most recently set in onCreate; it is rescaled
     * there by the platform factor, for example a factor of 2.0 gives 200 pixels.
     */
    private static int cameraPadding = 100;

    /**
     * Sets up empty lists and the starting state (map loading, bind pending, zoom 17, map type 1,
     * view-all mode) before registering with the view and the loader, so callbacks that arrive
     * early find initialised fields.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        visibleLocations = mMobilePlatformFactory.newList();
        markers = mMobilePlatformFactory.newList();
        pendingModels = mMobilePlatformFactory.newList();
        pendingImageMarkers = mMobilePlatformFactory.newList();
        this.initialLoad = true;
        this.mapLoading = true;
        this.locationApi = mMobilePlatformFactory.getLocationApi();
        this.dataBindPending = true;
        this.zoomLevel = 17f;
        this.mapTypeIndex = 1;
        this.viewMode = VIEW_ALL_MODE;
        getView().setCallbacksListener(this);
        this.memberModelLoader = MessengerFactory.getInstance().getFollowingMemberModelLoader();
        this.memberModelLoader.addFollowingMemberModelLoaderChangeListener(this);

        // Scale is determined by how many pixels one dp unit corresponds to on the screen.
        cameraPadding = (int) (((MobilePlatformInfo) mMobilePlatformFactory.getPlatformInfo()).deviceResolutionDpi * 100f); // 100 dp
    }

    /**
     * Registers for location updates and asks the loader for data; binding happens here only if
     * the map is already up, otherwise onMapAvailable or the camera callbacks take care of it.
     */
    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        LocationTracker.getInstance().addLocationChangeListener(this);
        memberModelLoader.loadDataModel();
        if(!mapLoading) {
            // directly call into paint data load
            bindDataModel();
        }
        // The viewing-started event is sent only when the parent reports connected members,
        // whereas onStop always sends the matching stopped event.
        HomeController hc = (HomeController)getParentController();
        if(hc.isConnectedWithMembers()) {
            hc.hideConnectivityBannerView();
            FTPeer2PeerIO p2pio = (FTPeer2PeerIO)MessengerFactory.getInstance().getPeer2PeerIO();
            p2pio.sendUserStartedViewingAllEvent();
        }
    }

    /**
     * Shows the map and binds the models for the current selection, or the no-data label when the
     * loader holds nothing; a null selectedMember is passed straight to the loader.
     */
    private void bindDataModel() {
        if (!memberModelLoader.isEmpty()) {
            getView().hideNoDataLabelAndShowMap();
            bindMemberModels(memberModelLoader.getFollowingMemberModels(selectedMember));
        } else {
            getView().showNoDataLabelAndHideList();
            getView().setNoDataLabel("No Tracking info to display..");
        }
    }

    /**
     * Shows only markers whose model belongs to the given member; untagged markers, such as the
     * user marker, are hidden too.
     */
    private void filterMarkersByMember(MemberDTO memberDTO) {
        if (markers != null && markers.size() > 0) {
            for (IImageMarker marker : markers) {
                TrackMemberModel tmm = (TrackMemberModel)marker.getTag();
                if (tmm == null || !tmm.member.isEqualsTo(memberDTO)) {
                    marker.setVisible(false);
                } else {
                    marker.setVisible(true);
                }
            }
        }
    }

    /**
     * Rebuilds the cluster from scratch on every call, so its locations and markers reflect only
     * this batch; while the map is still loading it just marks the bind as pending for
     * onMapAvailable.
     */
    private void bindMemberModels(final IGenericList<TrackMemberModel> models){
        if(mapLoading) {
            dataBindPending = true;
            return;
        }
        // A new cluster starts with boundsPending true, which keeps later updates queued until the
        // camera reports a position.
        if (models == null || models.size() == 0) { return; } // already handled in bindDataModel

        // Handle Map View preload
        cluster = new MarkerCluster(models);
        for (TrackMemberModel model : models) {
            addMemberMarker(model, cluster);
        }

        // Only view-all mode adds the user's own marker during binding, so a focused view shows
        // just the selected member.
        if(viewMode == VIEW_ALL_MODE) {
            // If me user marker didn't bind already do it now
            updateUserMarker(LocationTracker.getInstance().getCurrentLocation());
        }

        // Queued models are added into the new cluster before bounds are computed, so their
        // locations are framed too.
        flushPendingUpdates();

        System.out.println("TrackDebugV : handleClusterAndBounds from bindDataModel");
        handleClusterAndBounds(cluster);
    }

    /**
     * Replays queued member updates into the current cluster and rebinds queued marker images;
     * both queues are cleared afterwards, and image entries whose marker has lost its model are
     * dropped.
     */
    private void flushPendingUpdates() {
        if(pendingModels.size() > 0) {
            for (TrackMemberModel model : pendingModels) {
                addMemberMarker(model, cluster);
            }
            pendingModels.clear();
        }
        if(pendingImageMarkers.size() > 0) {
            for (IImageMarker imageMarker : pendingImageMarkers) {
                TrackMemberModel tmm = (TrackMemberModel)imageMarker.getTag();
                if(tmm == null) {
                    continue;
                }
                imageMarker.bindImage(tmm.member.member_image_attachment);
            }
            pendingImageMarkers.clear();
        }
    }

    /**
     * Places or moves one member marker and decides whether its location should count towards the
     * camera bounds. Models without marker options are skipped entirely. The marker is tagged with
     * its model only when it first enters markers, so a cached marker keeps its first tag.
     */
    private void addMemberMarker(TrackMemberModel model, MarkerCluster cluster) {
        if(model.getCurrentMarkerOptions() == null) {
            return;
        }
        IGenericList newLatLngList = mMobilePlatformFactory.newList();
        model.loadPath(newLatLngList, getView());

        IImageMarker imageMarker = getView().addNewOrCachedMemberMarker(model);
        imageMarker.setVisible(true);
        if(!markers.contains(imageMarker)) {
            markers.add(imageMarker);
            imageMarker.setTag(model);
        }
        if(!cluster.markers.contains(imageMarker)) {
            cluster.markers.add(imageMarker);
        }

        // Visibility before the move is judged by whether the marker's previous location is among
        // visibleLocations; after the move, by whether the new location is inside the current map
        // projection.
        boolean wasVisible = isLocationVisible(imageMarker.getPreviousLocation());
        boolean isInProjection = getView().isLocationInProjection(model.getCurrentLocation());
        boolean isVisible = isLocationVisible(imageMarker.getPreviousLocation()) || isInProjection;
        VanilaLocation existingLatLng = imageMarker.getPreviousLocation();
        LocationDTO newLatLng = model.getCurrentLocation();
        // The move is animated with camera notice only for an animatable location that is visible
        // and geographically different from where the marker was.
        boolean informMoveCamera = model.isLocationAnimatable(model.getCurrentLocation()) && isVisible && !LocationUtil.areGeographicallySame(existingLatLng, newLatLng);
        // A change in visibility either way asks for a camera move; for example a marker that was
        // off-screen and now falls inside the projection sets shouldAnimateCamera.
        if (!wasVisible && isInProjection || wasVisible && !isInProjection) {
            cluster.shouldAnimateCamera = true;
        }
        // While auto-adjust is on, an off-screen marker of a non-selected member does not pull the
        // camera; it is only logged.
        if(autoAdjustMap && !isVisible && !model.member.isEqualsTo(selectedMember)) {
            System.out.println("TrackDebugV : invisible user -> " + model + ", inProjection ? " + isInProjection +
                    ", wasVisible ? " + wasVisible + ", animate camera? " + cluster.shouldAnimateCamera + ", adjust map? " + !autoAdjustMap);
        } else {
            // A selected member outside the projection turns auto-adjust off, so the next camera
            // adjustment fits bounds again instead of just re-centring.
            if(!isInProjection && model.member.isEqualsTo(selectedMember)) {
                autoAdjustMap = false;
            }
            System.out.println("TrackDebugV : visible user -> " + model + ", inProjection ? " + isInProjection +
                    ", wasVisible ? " + wasVisible + ", animate camera? " + cluster.shouldAnimateCamera + ", adjust map? " + !autoAdjustMap);
            // The old location is swapped for the new one so the cluster frames where the member
            // is now, not where it was.
            if (wasVisible) {
                // this may not actually remove it because of geo accuracy
                LocationUtil.removeLocationIfListContainsByGeographicComparison(cluster.locations, model.getPreviousLocation()); // remove old
            }
            cluster.locations.add(model.getCurrentLocation());
        }
        // Runs for every marker that reached this point, whether or not its location joined the
        // bounds.
        imageMarker.moveTo(newLatLngList, informMoveCamera); // add new
    }

    /**
     * Applies one member's change only in view-all mode or for the selected member, and never in
     * user-location mode. When the camera or bounds are busy the model is queued instead of drawn
     * at once.
     */
    private void updateMemberMarker(TrackMemberModel trackMemberModel) {
        if(trackMemberModel == null || viewMode == TO_USER_LOCATION_MODE) {
            return;
        }
        if(trackMemberModel.getCurrentMarkerOptions() == null) {
            return;
        }
        if (selectedMember != null && selectedMember.isEqualsTo(trackMemberModel.member) || viewMode == VIEW_ALL_MODE) {
            if((cluster != null && cluster.boundsPending) || cameraMoving || !autoAdjustMap || mapLoading) {
                pendingModels.add(trackMemberModel);
            } else {
                addMemberMarker(trackMemberModel, cluster);
                System.out.println("TrackDebugV : handleClusterAndBounds from updateMarker");
                handleClusterAndBounds(cluster);
            }
        }
    }

    /**
     * Runs the overlap fix unless auto-adjust is on with at most one model, then either settles
     * bounds immediately or moves the camera. When the camera moves, boundsPending stays true
     * until onCameraPositionChange clears it.
     */
    private void handleClusterAndBounds(final MarkerCluster cluster) {
        // This is to be called from camera finish moving or model change

        if(!autoAdjustMap || cluster.models.size() > 1) {
            // Adjust markers status due to overlaps
            IGenericList<Integer> testOverlappingSrc = mMobilePlatformFactory.newList();
            // The overlap algorithm receives one entry per cluster marker, each set to 1.
            for (int i = 0; i < cluster.markers.size(); i++) {
                testOverlappingSrc.add(1);
            }
            MarkerOverlappingFixAlgorithm.findAndRotateOverlappingKidMarkers(cluster.markers, testOverlappingSrc);
        }

        visibleLocations = cluster.locations;
        if(autoAdjustMap && !cluster.shouldAnimateCamera) {
            cluster.boundsPending = false;
        } else {
            adjustCameraToLocations(visibleLocations);
        }
        getView().notifyTrackModelRefreshComplete();
    }

    /**
     * Uses the geographic comparison from LocationUtil rather than list equality, so nearby copies
     * of the same point count as a match.
     */
    private boolean isLocationVisible(VanilaLocation latLng) {
        return LocationUtil.isListContainsLocationByGeographicComparison(visibleLocations, latLng);
    }

    /**
     * Removes every cached marker from the map and empties the lists; if markers was already null
     * it is simply recreated, leaving visibleLocations untouched.
     */
    private void clearMarkers() {
        getView().stopAnimation();
        getView().clearMap();
        if (markers == null) {
            markers = mMobilePlatformFactory.newList();
        } else {
            visibleLocations.clear();
            for (IMarker marker : markers) {
                marker.remove();
            }
            markers.clear();
        }
    }

    /**
     * Switches the map to the user: markers with a member model are hidden, untagged ones shown,
     * the user marker updated, and the camera jumped then animated to the location at zoom 17. A
     * null location changes nothing.
     */
    public void setUserLocation(LocationDTO location) {
        if(location == null) {
            return;
        }
        if (markers != null && markers.size() > 0) {
            for (IImageMarker marker : markers) {
                TrackMemberModel tmm = (TrackMemberModel)marker.getTag();
                if (tmm != null) {
                    marker.setVisible(false);
                } else {
                    marker.setVisible(true);
                }
            }
        }
        updateUserMarker(location);
        getView().moveCamera(location);
        getView().animateCamera(location, 17f);
    }

    /**
     * Builds marker options for the user's location and moves the view's user marker to them,
     * recording that marker in markers once; it is skipped while the map loads.
     */
    private void updateUserMarker(LocationDTO locationDTO) {
        if(locationDTO == null || mapLoading) {
            return;
        }
        LocationModel locationModel = LocationModel.getInstance();
        IMarkerOptions options = locationModel.newMarkerOptions(locationDTO);
        IUserMarker userMarker = getView().addUserMarker(options);
        if(!markers.contains(userMarker)) {
            markers.add(userMarker);
        }
        userMarker.moveToUserLocation(options);
    }

    /**
     * viewMode is switched before the location check, so member updates stop even when no current
     * location exists yet.
     */
    public void onUserStartedBeaming() {
        // enter self location state immediately
        viewMode = TO_USER_LOCATION_MODE;
        if(LocationTracker.getInstance().getCurrentLocation() != null) {
            onMyLocationButtonClick();
        }
    }

    /**
     * Stopping a beam returns to view-all mode through the same path as the button.
     */
    public void onUserStoppedBeaming() {
        onViewAllButtonClick();
    }

    /**
     * Reloads and rebinds the loader data, but only after the map has loaded.
     */
    public void onRefreshButtonClick() {
        HomeController hmc = (HomeController) getParentController();
        hmc.collapseMoreOptionsMenu();

        if(!mapLoading) {
            memberModelLoader.loadDataModel();
            bindDataModel();
        }
    }

    /**
     * Entering user-location mode makes updateMemberMarker ignore member updates and stops camera
     * settles from flushing queued work.
     */
    public void onMyLocationButtonClick() {
        HomeController hmc = (HomeController) getParentController();
        hmc.clearSelection();
        hmc.collapseMoreOptionsMenu();

        viewMode = TO_USER_LOCATION_MODE;
        setUserLocation(LocationTracker.getInstance().getCurrentLocation());
    }

    /**
     * Toggles traffic display; each click flips the stored flag and passes it to the view.
     */
    public void onTrafficButtonClick() {
        HomeController hmc = (HomeController) getParentController();
        hmc.clearSelection();
        hmc.collapseMoreOptionsMenu();

        trafficEnabled = !trafficEnabled;
        getView().showTraffic(trafficEnabled);
    }

    /**
     * Cycles the map type through 1 to 4, so a click at 4 increments to 5 and wraps back to 1.
     */
    public void onSwitchMapTypeButtonClick() {
        HomeController hmc = (HomeController) getParentController();
        hmc.clearSelection();
        hmc.collapseMoreOptionsMenu();

        mapTypeIndex = mapTypeIndex + 1;
        if (mapTypeIndex > 4) {
            mapTypeIndex = 1;
        }
        getView().setUpMapWithType(mapTypeIndex);
        hmc.getView().collapseMoreOptions();
    }

    /**
     * Opens navigation to the member's current location as known by the loader; nothing happens
     * for a null member or one the loader does not hold.
     */
    public void onShowDirectionsButtonClick(MemberDTO member) {
        HomeController hmc = (HomeController) getParentController();
        hmc.clearSelection();
        hmc.collapseMoreOptionsMenu();

        if(member != null) {
            TrackMemberModel tmm = memberModelLoader.getFollowingMemberModel(member);
            if(tmm != null){
                getView().showGoogleNavigationView(tmm.getCurrentLocation());
            }
        }
    }


    /**
     * Turning auto-adjust off makes the next camera adjustment fit all markers; the job then
     * reloads every followed member.
     */
    public void onViewAllButtonClick(){
        HomeController hmc = (HomeController) getParentController();
        hmc.clearSelection();
        hmc.collapseMoreOptionsMenu();

        // The mode is set here, before the job runs, so updates during the load already follow
        // view-all rules.
        autoAdjustMap = false;
        viewMode = VIEW_ALL_MODE;
        // reload all -- list view abstraction
        JobManager.getJobHandler().doJob(new LoadAllMembersJob());
    }

    /**
     * A loaded member is shown at once; the selection, default zoom and a fresh bounds fit are
     * reset only when the member differs from the current selection. An unknown member is first
     * added by AddMemberJob, which sets the selection when it finishes.
     */
    public void onMemberClick(MemberDTO m) {
        if(memberModelLoader.isContains(m)) {
            TrackMemberModel cachedModel = memberModelLoader.getFollowingMemberModel(m);
            if(!m.isEqualsTo(this.selectedMember)){
                autoAdjustMap = false;
                zoomLevel = 17f;
                selectedMember = m;
            }
            showMemberLocation(m, cachedModel);
        } else {
            // Auto-adjust and zoom are reset even though the member is not loaded yet, so the fit
            // applies once the job shows it.
            autoAdjustMap = false;
            zoomLevel = 17f;
            // member is not loaded yet, add it first
            JobManager.getJobHandler().doJob(new AddMemberJob(m));
        }
    }

    /**
     * A model with no location data makes the parent refresh or remove the member and shows a
     * message instead of focusing.
     */
    private void showMemberLocation(MemberDTO m, TrackMemberModel cachedModel) {
        if(cachedModel.isEmpty()) {
            ((HomeController)getParentController()).refreshOrRemoveMember(m);
            getView().showMessage("No location updates from " + m);
            return;
        }
        // Focused mode hides every other marker and rebinds only the selected member's models.
        viewMode = FOCUSED_MODE;
        ((HomeController)getParentController()).clearSelection();
        filterMarkersByMember(selectedMember);
        bindMemberModels(memberModelLoader.getFollowingMemberModels(selectedMember));
        return;
    }

    /**
     * Defers a full rebind while the camera or bounds are busy; onCameraPositionChange performs it
     * later through pendingModelRebind.
     */
    public void onModelChange() {
        if((cluster != null && cluster.boundsPending) || cameraMoving || !autoAdjustMap || mapLoading) {
            pendingModelRebind = true;
        } else {
            bindMemberModels(memberModelLoader.getFollowingMemberModels(selectedMember));
        }
    }

    /**
     * The location is read from the loader's current model for the marker's member rather than
     * from the tag, so it reflects the latest data.
     */
    public void onMarkerClick(IImageMarker marker) {
        HomeController hc = (HomeController)getParentController();
        hc.clearSelection();
        LocationDTO currentLocation = memberModelLoader.getFollowingMemberModel(((TrackMemberModel) marker.getTag()).member)
                .getTrackModel().currentLocation;
        getView().showInfoWindowFor(marker);
        // An off-screen member replaces visibleLocations with its one location before moving the
        // camera; when that list is the cluster's locations, the cluster list is emptied as well.
        if(currentLocation != null && !getView().isLocationInProjection(currentLocation)) {
            visibleLocations.clear();
            visibleLocations.add(currentLocation);
            adjustCameraToLocations(visibleLocations);
        }
    }

    /**
     * A map tap only clears the parent's selection.
     */
    public void onMapClick() {
        HomeController hc = (HomeController)getParentController();
        hc.clearSelection();
    }

    /**
     * An equal but newer member object replaces the stored selection, so later comparisons and
     * lookups use the updated data.
     */
    @Override
    public void onLoaderUpdatedMember(MemberDTO m) {
        if(m.isEqualsTo(this.selectedMember)) {
            selectedMember = m;
        }
        updateMemberMarker(memberModelLoader.getFollowingMemberModel(m));
    }

    /**
     * Removes the first marker whose model belongs to the member; the loop stops right after
     * removing so it does not keep iterating the list it just changed. Removing the selected
     * member also drops the cluster, so the next bind starts afresh.
     */
    @Override
    public void onLoaderRemovedMember(MemberDTO m) {
        for (IImageMarker marker : markers) {
            TrackMemberModel tmm = (TrackMemberModel)marker.getTag();
            if(tmm != null && tmm.member != null && tmm.member.isEqualsTo(m)) {
                markers.remove(marker);
                getView().removeMarker(marker);
                break;
            }
        }
        if(m.isEqualsTo(selectedMember)) {
            selectedMember = null;
            cluster = null;
        }
    }

    /**
     * Drops every marker, the selection and the cluster, leaving the next bind to rebuild
     * everything.
     */
    @Override
    public void onLoaderRemovedAll() {
        clearMarkers();
        selectedMember = null;
        cluster = null;
    }

    /**
     * Rebinds using the current selection, so a focused view stays focused after a full reload.
     */
    @Override
    public void onLoaderUpdatedAll() {
        bindMemberModels(memberModelLoader.getFollowingMemberModels(selectedMember));
    }

    @Override
    public <T extends FollowingMemberModel> void onFollowingMemberModelUpdate(T fmm) {
        updateMemberMarker((TrackMemberModel)fmm);
    }

    /**
     * Rebinds the image of the first marker belonging to the member, or queues it for
     * flushPendingUpdates when the camera or bounds are busy.
     */
    public void onMemberAttachmentChange(MemberDTO member) {
        for (IImageMarker marker : markers) {
            TrackMemberModel tmm = (TrackMemberModel)marker.getTag();
            if(tmm != null && tmm.member.isEqualsTo(member)) {
                if((cluster != null && cluster.boundsPending) || cameraMoving || !autoAdjustMap || mapLoading) {
                    pendingImageMarkers.add(marker);
                } else {
                    marker.bindImage(member.member_image_attachment);
                }
                return;
            }
        }
    }

    /**
     * The user marker is not updated while a single member is focused; the two location callbacks
     * share this rule.
     */
    @Override
    public void onVeryFirstLocationUpdate(LocationDTO location) {
        if(viewMode == FOCUSED_MODE) {
            return;
        }
        updateUserMarker(location);
    }

    @Override
    public void onLocationUpdate(LocationDTO location) {
        if(viewMode == FOCUSED_MODE) {
            return;
        }
        updateUserMarker(location);
    }

    @Override
    public void onStartedListeningUpdates() {
        ((HomeController)getParentController()).updateLocationSharingLabel(true);
    }

    @Override
    public void onStoppedListeningUpdates() {
        ((HomeController)getParentController()).updateLocationSharingLabel(false);
    }

    @Override
    public void onGoogleMapsNotAvailable() {
        onMapNotAvailable();
    }

    @Override
    public void onGoogleMapsAvailable() {
        onMapAvailable();
    }

    /**
     * Clears mapLoading first, so later binds and user-marker updates proceed even when setup
     * below is skipped. Setup runs only the first time, meaning no cluster exists yet, and only
     * with location permission. A pending bind runs here only after the initial load; before that,
     * the first camera settle starts the load.
     */
    @Override
    public void onMapAvailable() {
        mapLoading = false;
        if(cluster != null) { // map was already loaded once, so nothing to be done here
            return;
        }
        if(((HomeController)getParentController()).getView().isLocationPermissionGranted()) {
            getView().setUpMapWithType(1);
            if(dataBindPending) {
                dataBindPending = false;
                if(!initialLoad) {
                    bindMemberModels(memberModelLoader.getFollowingMemberModels(selectedMember));
                }
            }
        }
    }

    @Override
    public void onMapNotAvailable() {
        getView().showMessage("please get google play services!");
    }

    public boolean isMapLoading() {
        return mapLoading;
    }

    /**
     * Frames whatever visibleLocations currently holds once the map reports it has loaded.
     */
    @Override
    public void onMapLoaded() {
        adjustCameraToLocations(visibleLocations);
    }

    /**
     * Finishes a two-step move: after the bounds animation ends, the camera animates to the stored
     * bounds centre once.
     */
    @Override
    public void onAnimationComplete() {
        if(pendingAnimateLocation != null) {
            getView().animateCameraToLocation(pendingAnimateLocation);
            pendingAnimateLocation = null;
        }
    }

    @Override
    public void onAnimationCancel() {
        getView().handleAnyNativeChangesDueToAnimationCancel();
    }

    /**
     * Makes update paths queue their work until the camera reports its new position.
     */
    @Override
    public void onCameraMoveStarted() {
        cameraMoving = true;
    }

    /**
     * Called when the camera settles. In user-location mode only the moving flag is cleared, so
     * queued work stays queued. Otherwise off-screen cluster locations leave visibleLocations,
     * bounds are marked done, queues are flushed, and a deferred rebind runs.
     */
    @Override
    public void onCameraPositionChange(float zoomLevel) {
        this.zoomLevel = zoomLevel;
        if(viewMode == TO_USER_LOCATION_MODE) {
            cameraMoving = false;
            return;
        }
        if (cluster != null) {
            for (IImageMarker marker : cluster.markers) {
                TrackMemberModel tmm = (TrackMemberModel)marker.getTag();
                if (!getView().isLocationInProjection(tmm.getCurrentLocation())) {
                    visibleLocations.remove(tmm.getCurrentLocation());
                }
            }
            cluster.boundsPending = false;
            cameraMoving = false;
            // Both lists are created in onCreate, so after that this check passes and
            // flushPendingUpdates decides from their sizes.
            if(pendingModels != null || pendingImageMarkers != null) {
                flushPendingUpdates();
            }
            if(pendingModelRebind) {
                pendingModelRebind = false;
                System.out.println("TrackDebugV : cascading bindDataModel lazy change");
                bindMemberModels(memberModelLoader.getFollowingMemberModels(selectedMember));
            }
        } else {
            // The first settle with no cluster starts the initial full load with a delay, and
            // marks the initial load as done so onMapAvailable may bind on later calls.
            if(initialLoad) {
                initialLoad = false;
                cameraMoving = false;
                autoAdjustMap = false;
                viewMode = VIEW_ALL_MODE;
                // reload all -- list view abstraction
                JobManager.getJobHandler().doJob(new LoadAllMembersJob(true));
            } else {
                cameraMoving = false;
            }
        }
    }

    /**
     * Reduces the locations to one target: the centre of their bounds for two or more, the single
     * location for one, and null for none. An exception from the location API is printed and the
     * camera is left as it was.
     */
    private void adjustCameraToLocations(IGenericList<VanilaLocation> locations) {
        if (locations == null) return;
        try {
            if (locations.size() > 1) {
                ILatLngBounds builder = locationApi.newLatLngBounds();
                for (VanilaLocation locationDTO : locations) {
                    builder.include(locationDTO);
                }
                builder.build();
                VanilaLocation center = builder.getCenter();
                adjustCameraToLocation(center);
            } else if (locations.size() == 1) {
                adjustCameraToLocation(locations.get(0));
            } else {
                adjustCameraToLocation(null);
            }
        } catch (VanilaException e) {
            e.printStackTrace();
        }
    }

    /**
     * With auto-adjust on, the camera just animates to the centre at the current zoom, and a null
     * centre does nothing. With it off, focused mode zooms onto the centre, while other modes fit
     * the bounds of all markers, or only the selected member's marker, and ignore the given
     * centre. For example, three locations in view-all mode fit all markers rather than their
     * centre. Auto-adjust is then switched on, so the fit happens once per reset.
     */
    private void adjustCameraToLocation(VanilaLocation centerLocation) throws VanilaException {
        if(!autoAdjustMap) {
            if(viewMode == FOCUSED_MODE) {
                if(centerLocation != null) {
                    getView().animateCameraBoundsToSingleMarker(centerLocation, zoomLevel == 17f, cameraPadding);
                }
            } else {
                // With no markers to fit, auto-adjust is simply switched on and the camera stays
                // put.
                if(markers == null || markers.size() == 0) {
                    autoAdjustMap = true;
                    return;
                }

                ILatLngBounds builder = locationApi.newLatLngBounds();
                IGenericList<IImageMarker> markersToFit = markers;
                if(selectedMember != null) {
                    markersToFit = mMobilePlatformFactory.newList();
                    TrackMemberModel tmm = memberModelLoader.getFollowingMemberModel(selectedMember);
                    for (IImageMarker imageMarker : markers) {
                        if(tmm.isEqualsTo((TrackMemberModel)imageMarker.getTag())) {
                            markersToFit.add(imageMarker);
                            break;
                        }
                    }
                }
                int included = 0;
                for (IImageMarker marker : markersToFit) {
                    VanilaLocation latLng = marker.getPosition();
                    // A marker with no current position falls back to its previous location;
                    // markers with neither are left out of the bounds.
                    if(latLng == null && marker.getPreviousLocation() != null) {
                        latLng = marker.getPreviousLocation();
                    }
                    if(latLng != null) {
                        included++;
                        builder.include(latLng);
                    }
                }
                if(included != 0) {
                    builder.build();
                    // With no given centre, the bounds centre is stored so onAnimationComplete can
                    // move there once the bounds animation ends.
                    if(centerLocation == null) {
                        pendingAnimateLocation = builder.getCenter();
                    }
                    getView().animateCameraBounds(builder, cameraPadding);
                }
            }
            autoAdjustMap = true;
        } else {
            if(centerLocation != null) {
                getView().animateCamera(centerLocation, zoomLevel);
            }
        }
    }

    /**
     * Tells peers the user stopped viewing before the presenter stops.
     */
    @Override
    public void onStop() {
        FTPeer2PeerIO p2pio = (FTPeer2PeerIO)MessengerFactory.getInstance().getPeer2PeerIO();
        p2pio.sendUserStoppedViewingAllEvent();
        super.onStop();
    }

    /**
     * Markers are cleared while the lists still exist, and listeners are removed, before the
     * fields are nulled and the loader is cleared.
     */
    @Override
    public void onDestroy() {
        clearMarkers();
        LocationTracker.getInstance().removeLocationChangeListener(this);
        visibleLocations = null;
        pendingAnimateLocation = null;
        cluster = null;
        markers = null;
        locationApi = null;
        memberModelLoader.removeFollowingMemberModelLoaderChangeListener(this);
        memberModelLoader.clear();
        super.onDestroy();
    }

    /**
     * One binding pass: the models bound, the markers subject to the overlap fix, and the
     * locations the camera should frame. boundsPending starts true and is cleared only when the
     * camera settles or when no camera move is needed.
     */
    private class MarkerCluster {
        IGenericList<TrackMemberModel> models;
        boolean shouldAnimateCamera;
        IGenericList<VanilaLocation> locations;
        IGenericList<IImageMarker> markers;
        boolean boundsPending;

        public MarkerCluster(IGenericList<TrackMemberModel> models) {
            this.models = models;
            this.shouldAnimateCamera = false;
            this.locations = mMobilePlatformFactory.newList();
            this.markers = mMobilePlatformFactory.newList();
            this.boundsPending = true;
        }
    }

    /**
     * Loads every followed member and then binds them all with no selection. The constructor shows
     * progress at once; finish hides it, except when the presenter is being destroyed.
     */
    private final class LoadAllMembersJob extends AsyncJob {
        LoadAllMembersJob() {
            getView().showProgress(true);
        }

        /**
         * The initial-load variant waits 2000 milliseconds before running; finish uses the
         * non-zero delay to recognise it.
         */
        LoadAllMembersJob(boolean initialWait) {
            getView().showProgress(true);
            if(initialWait) {
                setDelay(2000);
            }
        }

        @Override
        public final void execute() {
            memberModelLoader.addAllFollowingMembers();
        }

        /**
         * Clears the selection and turns auto-adjust off so the bind fits all markers; a result
         * from a presenter being destroyed is ignored.
         */
        @Override
        public final void finish() {
            if(mIsDestroying) {
                return; // ignore job
            }
            selectedMember = null;
            autoAdjustMap = false;
            if(memberModelLoader.isEmpty()) {
                getView().showMessage("No location updates available");
            } else {
                bindMemberModels(memberModelLoader.getFollowingMemberModels(null));
            }
            getView().showProgress(false);
            // Only the delayed initial load asks the parent to refresh its data.
            if(getDelay() > 0) {
                // initial wait over
                ((HomeController)getParentController()).refreshData();
            }
        }
    }

    /**
     * Adds one member to the loader and then focuses the map on them.
     */
    private final class AddMemberJob extends AsyncJob {
        private MemberDTO member;
        AddMemberJob(MemberDTO member) {
            getView().showProgress(true);
            this.member = member;
        }

        /**
         * Takes the loader from the factory, the same source onCreate uses for the field.
         */
        @Override
        public final void execute() {
            FollowingMemberModelLoader<TrackMemberModel> memberModelLoader = MessengerFactory.getInstance().getFollowingMemberModelLoader();
            memberModelLoader.addMember(member);
        }

        /**
         * The selection is set before showMemberLocation, which filters and binds by
         * selectedMember.
         */
        @Override
        public final void finish() {
            if(mIsDestroying) {
                return; // ignore job
            }
            selectedMember = member;
            TrackMemberModel cachedModel = memberModelLoader.getFollowingMemberModel(member);
            showMemberLocation(member, cachedModel);
            getView().showProgress(false);
        }
    }
}
