/*
 * Runs the screen that adds or edits a geofence place, drawn either as a circle around the map
 * centre or as a polygon traced by hand. loadWith builds an AddGeoSession from the member, group
 * and geo being edited, and it must run before onDependenciesResolved, which reads
 * session.isEditing. The map callbacks then centre the camera, and resetMapForMode clears the map
 * for the chosen drawing mode. The slider and camera callbacks keep the radius label and the zoom
 * in step, caching the visible bounds for each whole zoom level. On Done, a non-delete result
 * requests a map snapshot, and WriteBitmapJob writes it; when session.executeDoneCall is set, it
 * uploads the attachment and persistGeo syncs the geo with its groups.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.MobilePlatformInfo;
import com.tortalia.mobile.job.BgAsyncJob;
import com.tortalia.mobile.job.JobManager;
import com.tortalia.mobile.location.ICircle;
import com.tortalia.mobile.location.ILatLngBounds;
import com.tortalia.mobile.location.ILocationApi;
import com.tortalia.mobile.location.IMarker;
import com.tortalia.mobile.location.IPolygon;
import com.tortalia.mobile.location.IPolygonOptions;
import com.tortalia.mobile.location.VanilaLocation;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.domain.events.GroupChangedEvent;
import com.velrodor.falcontrack.domain.location.ILocationChangeListener;
import com.velrodor.falcontrack.domain.location.LocationSharingModel;
import com.velrodor.falcontrack.domain.location.LocationTracker;
import com.velrodor.falcontrack.domain.location.geofence.GeoConfigCache;
import com.velrodor.falcontrack.domain.location.geofence.GeoInterestModel;
import com.velrodor.falcontrack.domain.location.geofence.GeoModel;
import com.velrodor.falcontrack.domain.location.geofence.GroupModel;
import com.velrodor.falcontrack.domain.subscriptions.FTUserModel;
import com.velrodor.falcontrack.domain.track.LocationModel;
import com.velrodor.falcontrack.domain.track.TrackMemberModel;
import com.velrodor.falcontrack.sync.FalconTrackDAOFactory;
import com.velrodor.falcontrack.sync.dtos.GeoDTO;
import com.velrodor.falcontrack.sync.dtos.GeoInterestDTO;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;
import com.velrodor.falcontrack.sync.enricher.FTEntityStore;
import com.velrodor.falcontrack.viewmodel.IGoogleMapCallbacks;
import com.velrodor.falcontrack.views.IAddGeoView;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MultiTenantClientDTO;
import com.velrodor.messenger.sync.gateways.S3FileSyncGateway;
import com.velrodor.messenger.util.SpannableStringUtil;

public class AddGeoController extends Presenter<IAddGeoView> implements ILocationChangeListener, IGoogleMapCallbacks {

    /**
     * Sets the bounds padding. After a bounds animation succeeds, onMapViewSizeChange uses no
     * padding and showGeosOnMap uses half padding. A failed animation resets it to false, so the
     * next attempt uses full padding.
     */
    public boolean mIgnorePaddingAdjusting;
    /**
     * Holds the points traced for a polygon. applyDrawingMode, applyDrawingToGeo and
     * onGeoPolygonDrawingComplete assign this same list instance to session.geo.geo_polygon, so
     * points added later also appear there.
     */
    private IGenericList<VanilaLocation> polygonPoints;
    private IPolygon polygon;
    /**
     * Set when the my-location button has to wait for a fresh fix. The location callbacks act only
     * while it is true.
     */
    private boolean awaitingMyLocation;
    private boolean awaitingMapLoad;
    /**
     * Built by loadWith. Nearly every callback dereferences it, so loadWith has to run before the
     * view lifecycle reaches onDependenciesResolved.
     */
    private AddGeoSession session;
    private int defaultMode;
    /**
     * Holds the last camera zoom reported by onCameraPositionChange and is reset to 17 when the
     * map becomes available. Radius changes step it by one level, and its truncated value is the
     * key into boundsByZoom.
     */
    private float zoomLevel;
    /**
     * Holds the geo passed in for editing, or null for a new place. The session edits a deep
     * clone, and applyDrawingMode reads this object back when the drawing mode changes during an
     * edit.
     */
    private GeoDTO originalGeo;
    /**
     * Holds the owner picked in the client list. It starts as the locally built Personal entry,
     * and persistGeo hands the geo's ownership to it when the geo does not already belong to it.
     */
    private MultiTenantClientDTO selectedClient;
    /**
     * True while a zoom animation started by the radius logic is still running, which keeps a
     * second step from starting. onCameraPositionChange clears it in circle mode.
     */
    private boolean cameraAdjusting;
    /**
     * True from the start of a camera move until the next position change. onMapViewSizeChange
     * does nothing while it is set.
     */
    private boolean cameraMoving;
    /**
     * Set to 0 for a new geo or for an edit with neither group nor member, 1 for an edit within a
     * group, and 2 for an edit for a member.
     */
    private int sourceType;
    /**
     * A location to animate to once the current animation completes. onAnimationComplete uses it
     * once and then clears it.
     */
    private VanilaLocation pendingAnimateTarget;
    private boolean firstCameraChange;
    private boolean initialLoadPending;
    private ILocationApi locationApi;
    private boolean locationEnabled;
    private IGenericList<VanilaLocation> drawnLocations;
    private IGenericList<IMarker> markers;
    private IGenericList<ICircle> circles;
    private IGenericList<IPolygon> polygons;
    /**
     * A static field, so onCreate in every instance overwrites the same value, scaling 110 by the
     * device resolution factor.
     */
    private static int boundsPaddingPx = 110;
    /**
     * Bounds keyed by the truncated zoom level, so the bounds seen at zoom 17.6 are stored under
     * 17 and replace any earlier entry for 17.
     */
    private IGenericMap<Integer, ILatLngBounds> boundsByZoom;
    /**
     * Set by onDoneButtonClick. onMapSnapshotAvailable stores the new attachment in it, and
     * WriteBitmapJob.finish reads its groups, member interests and original CRUD value. It is null
     * when a snapshot is requested without Done.
     */
    private AddGeoSessionResult pendingResult;

    /**
     * Writes the map snapshot to the attachment path through the view, then decides what follows
     * in finish. In the done flow it marks the attachment for creation, starts its upload and
     * persists the geo. Otherwise it opens the read-only view of the geo.
     */
    private final class WriteBitmapJob extends BgAsyncJob {

        private Object bitmap;
        private String path;


        WriteBitmapJob(Object bitmap, String path) {
            this.bitmap = bitmap;
            this.path = path;
        }

        @Override
        public final void execute() {
            getView().writeBitmapToPath(bitmap, path);
        }

        @Override
        public final void finish() {
            if (session.executeDoneCall) {
                // This branch reads pendingResult, so executeDoneCall is expected only after
                // onDoneButtonClick has stored a result and the snapshot attached to it.
                AttachmentDTO attachment = pendingResult.attachment;
                S3FileSyncGateway fileSyncGateway = (S3FileSyncGateway) mSyncAdapter.getSyncGateway(S3FileSyncGateway.CLASS_NAME);
                attachment.sync_state = 2;
                attachment.CRUDOperation = "C";
                fileSyncGateway.fireUploadAttachment(attachment);
                // Persistence runs after the upload has been fired, so the geo is synced with a
                // static map attachment already queued.
                persistGeo(pendingResult.groups, pendingResult.memberGeoInterests, pendingResult.actualCrud);
            }else{
                getView().dispatchShowViewGeoView(session.geo);
            }
            super.finish();
        }

        @Override
        public final int compareTo(Object o) {
            return 0;
        }
    }

    /**
     * Takes the geo to edit, or null to create one in the group. The slider radius in
     * session.circleRadius excludes a 76.2 m floor that applyDrawingToGeo adds back. For example,
     * a stored radius of 300 m gives a slider value of 223.8, and saving gives back 223.8 + 76.2 =
     * 300.
     */
    public void loadWith(MemberDTO member, GroupDTO group , GeoDTO geoToEdit){
        originalGeo = geoToEdit;
        sourceType = 0;
        GeoDTO geo;
        int drawingMode;
        float circleRadius = 76.2f; /** 250 feet in mts, radius value */

        if (originalGeo == null){
            // A new place starts in circle mode with the default 76.2 m slider value, which saves
            // as a 152.4 m radius.
            geo = GeoModel.getInstance().newGeoWithGeoIn(group);
            drawingMode = 0;
        }else{
            if (group != null) {
                geo = cloneGeoForSource(1);
            }else if (member != null){
                geo = cloneGeoForSource(2);
            }else{
                geo = cloneGeoForSource(0);
                geo.taggedGeoInterest = GeoInterestModel.getInstance().newDefaultGeoInterest();
                geo.CRUDOperation = "U";
            }
            // The drawing mode follows the stored shape: a polygon list means polygon mode, and
            // anything else means circle mode.
            if( geo.geo_polygon != null ){
                drawingMode = 1;
            }else{
                drawingMode = 0;
                // A stored radius at or below the floor is raised to 152.4 m, and the slider stays
                // at 76.2, so saving gives 76.2 + 76.2 = 152.4.
                if(geo.geo_radius <= 76.2f){
                    geo.geo_radius = 152.4f; /** 152.4 mts , 500feet */
                }else{
                    circleRadius = ((float)geo.geo_radius-76.2f); /** 250feet is minimum*/
                }
            }
        }

        session = new AddGeoSession();
        session.originalGeo = originalGeo;
        session.circleRadius = circleRadius;
        session.drawingMode = drawingMode;
        session.forMember = member;
        session.inGroup = group;
        session.geo = geo;
        session.geoInterest = geo.taggedGeoInterest;
        // isEditing is true only for a group or member edit, because sourceType is 0 for both a
        // new geo and an edit with neither of them.
        session.isEditing = sourceType != 0;

    }

    /**
     * Records the source, then deep clones the original so that changes stay off it until it is
     * saved. If cloning throws a RuntimeException, it returns the original object itself, and
     * later edits then land on originalGeo directly.
     */
    private GeoDTO cloneGeoForSource(int sourceType) {
        this.sourceType = sourceType;
        try {
            return (GeoDTO) originalGeo.deepClone();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return originalGeo;
    }



    /**
     * Holds the state shared with the view through showGeoPropertiesView. drawingMode is 0 for a
     * circle and 1 for a polygon. circleRadius is the slider value in metres, without the 76.2 m
     * floor.
     */
    public static class AddGeoSession{
        public GroupDTO inGroup;
        public GeoInterestDTO geoInterest;
        public float circleRadius;
        public int drawingMode;
        public MemberDTO forMember;
        public GeoDTO originalGeo;
        public GeoDTO geo;
        public boolean isEditing;
        public boolean executeDoneCall;
    }

    /**
     * Filled in by the caller of onDoneButtonClick. An actualCrud of "D" skips the snapshot, and
     * attachment is added once the snapshot arrives.
     */
    public static class AddGeoSessionResult{
        public AttachmentDTO attachment;
        public IGenericList<GroupDTO> groups;
        public IGenericMap<String, IGenericList<GeoInterestDTO>> memberGeoInterests;
        public String actualCrud;
    }

    public AddGeoController(IAddGeoView view) {
        super(view);
    }

    @Override
    public void onCreate() {
        // Allocates the overlay and point lists before any map callback can use them, and
        // registers this presenter for map callbacks. The padding scales with resolution: a factor
        // of 2.0 gives 220 px.
        super.onCreate();
        drawnLocations = mMobilePlatformFactory.newList();
        markers = mMobilePlatformFactory.newList();
        circles = mMobilePlatformFactory.newList();
        polygons = mMobilePlatformFactory.newList();
        polygonPoints = mMobilePlatformFactory.newList();
        firstCameraChange = true;
        awaitingMapLoad = true;
        locationApi = mMobilePlatformFactory.getLocationApi();
        locationEnabled = true;
        zoomLevel = 17;
        defaultMode = 1;
        getView().setCallbacksListener(this);
        boundsPaddingPx  = (int) (((MobilePlatformInfo) mMobilePlatformFactory.getPlatformInfo()).deviceResolutionDpi * 110);
        boundsByZoom = mMobilePlatformFactory.newMap();
    }

    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();
        // The subscription is removed again in onBackPressed and onDestroy.
        mEventBus.subscribe(GroupChangedEvent.CLASS_NAME, this);
        getView().setTitleWith(session.isEditing ? "Edit Place" : "Add Place");
        if (session.isEditing) {
            // Only an existing place, in a group or for a member, can be deleted from this screen.
            getView().showDeleteMenuItem();
        }else{
            getView().hideDeleteMenuItem();
        }
        // The client picker is shown only when the list holds more than the Personal entry that
        // loadClientList prepends.
        getView().setAndShowClientList(loadClientList(), loadClientList().size() > 1 );

    }

    /**
     * Loads the stored tenant clients, or an empty list when the store returns null, and puts a
     * Personal entry at index 0. The result has at least one entry, and each call resets
     * selectedClient to that new Personal entry.
     */
    private IGenericList<MultiTenantClientDTO> loadClientList() {
        IGenericList<MultiTenantClientDTO> clientList = FTEntityStore.loadMultiTenantClientList(true);
        MultiTenantClientDTO defaultClient = new MultiTenantClientDTO();
        defaultClient.client_name = "Personal";
        if (clientList == null){
            clientList = mMobilePlatformFactory.newList();
        }
        selectedClient = defaultClient;
        clientList.add(0, defaultClient);
        return clientList;
    }

    @Override
    public void onGoogleMapsAvailable() {
        onMapAvailable();
    }

    @Override
    public void onGoogleMapsNotAvailable() {
        onMapNotAvailable();
    }

    /**
     * Chooses where the camera opens. An edited circle, or an original geo with a radius of zero
     * or less, opens on the geo's centre. Otherwise a member's screen opens on that member's
     * current location, then on the device's current location, and finally on fixed fallback
     * coordinates.
     */
    @Override
    public void onMapAvailable() {
        awaitingMapLoad = false;
        VanilaLocation target = null;
        if ((session.isEditing || (originalGeo!=null && originalGeo.geo_radius <= 0)) && session.drawingMode == 0) {
            target = new VanilaLocation();
            target.latitude = session.geo.geo_latitude;
            target.longitude = session.geo.geo_longitude;
        }else if (session.forMember != null){
            TrackMemberModel followingMemberModel  = (TrackMemberModel) MessengerFactory.getInstance().getFollowingMemberModelLoader().getFollowingMemberModel(session.forMember);
            if (followingMemberModel != null) {
                target = followingMemberModel.getCurrentLocation();
            }
        }
        if (target == null){
            target = LocationTracker.getInstance().getCurrentLocation();
            if(target == null){
                target = new VanilaLocation();
                // Fixed coordinates used when no location at all is known.
                target.latitude = 21.14663314819336;
                target.longitude = 79.08885955810547;
            }
        }
        zoomLevel = 17;
        getView().loadMapWith(target.latitude, target.longitude, zoomLevel);
    }

    @Override
    public void onMapNotAvailable() {
        getView().showToast("please get google play services!");
    }

    @Override
    public void onMapLoaded() {
        // Caches the first bounds before resetMapForMode clears the overlays.
        cacheCurrentBounds();
        // A geo for a single member is held in that member's member-only group. It is set before
        // resetMapForMode, which looks up an edited geo's interest in session.inGroup.
        if(session.forMember != null){
            session.inGroup = GeoConfigCache.getInstance().getMemberOnlyGroup(session.forMember);
        }
        resetMapForMode();

        // Polygon edits redraw the existing shape and fit the camera to it. In circle mode the
        // view draws the circle from the session values.
        if (session.geo != null) {
            drawnLocations.clear();
            IGenericList<GeoDTO> list = mMobilePlatformFactory.newList();
            if(session.geo != null){
                list.add(session.geo);
                if (session.drawingMode == 1) {
                    showGeosOnMap(list);
                }
                getView().showGeoPropertiesView(session);
            }

        }

    }

    @Override
    public void onAnimationComplete() {
        // Queues at most one follow-up animation, and clearing the field stops it from being
        // replayed.
        if (pendingAnimateTarget!= null){
            getView().animateCameraToLocation(pendingAnimateTarget);
            pendingAnimateTarget = null;
        }
    }

    @Override
    public void onAnimationCancel() {
        getView().handleAnyNativeChangesDueToAnimationCancel();
    }

    @Override
    public void onCameraMoveStarted() {
        cameraMoving = true;
    }

    public void onCameraMove(){
        cameraMoving = true;
    }

    @Override
    public void onCameraPositionChange(float zoom) {
        // Marks the end of a move and caches the new bounds.
        zoomLevel = zoom;
        cameraMoving  = false;
        cacheCurrentBounds();
        VanilaLocation center = getView().getMapCenter();
        // Uses the address already held by the centre location when it has one, and otherwise asks
        // the view to look it up.
        if( !mStringUtils.isNullOrEmpty(center.geoAddress) ){
            echoLoadGeoAddress(center);
        }else{
            getView().loadGeoAddress(center);
        }
        if (session.drawingMode == 0) {
            // Clearing cameraAdjusting lets adjustZoomForRadar start the next step, so circle mode
            // keeps zooming after each settle until the radar radius lies between a sixth and a
            // half of the screen width.
            cameraAdjusting = false;
            getView().handleZoomChangeToRadarView();
            adjustZoomForRadar();
        }
        if (firstCameraChange) {
            firstCameraChange = false;
            initialLoadPending = false;
        }
    }

    /**
     * Bounds are stored per whole zoom level, so onMapViewSizeChange can reframe the same area
     * after the view changes size.
     */
    private void cacheCurrentBounds() {
        int zoom = (int)zoomLevel;
        ILatLngBounds latLngBounds = getView().getLatLngBounds();
        boundsByZoom.put(zoom, latLngBounds);
    }

    /**
     * Reframes the bounds cached for the current zoom after the map view changes size. The first
     * animation uses full padding and later ones use none. An exception restores full padding for
     * the next try.
     */
    public void onMapViewSizeChange(){
        if (cameraMoving){
            return;
        }
        int zoom = (int)zoomLevel;
        ILatLngBounds latLngBounds = boundsByZoom.get(zoom);
        if (latLngBounds != null) {
            try {
                getView().animateCameraBounds(latLngBounds, mIgnorePaddingAdjusting ? 0 : boundsPaddingPx);
                mIgnorePaddingAdjusting = true;
            }catch (Exception e){
                mIgnorePaddingAdjusting = false;
                e.printStackTrace();
            }
        }
    }

    public void echoNoLocationInfoAvailable(){
        ISpannableStringBuilder stringBuilder = SpannableStringUtil.getNewSpannableStringBuilder("No location information available.");
        getView().setGeoAddress(stringBuilder);
    }

    public void echoLoadGeoAddress(VanilaLocation location) {
        ISpannableStringBuilder stringBuilder = SpannableStringUtil.getNewSpannableStringBuilder(location.geoAddress);
        getView().setGeoAddress(stringBuilder);
    }

    /**
     * Rebuilds the map for session.drawingMode. A new geo loses any shape it had, so drawing
     * starts fresh, and overlays, markers and the map are cleared before the canvas is shown.
     * Circle mode places the circle at the map centre with the slider radius, and polygon mode
     * starts a new point list.
     */
    private void resetMapForMode() {
        polygon = null;
        // The old list is cleared before polygon mode replaces it, so a geo_polygon that still
        // refers to it is emptied as well.
        polygonPoints.clear();
        if (!session.isEditing) {
            session.geo.geo_polygon = null;
            session.geo.geo_radius = 0;
            session.geo.geo_latitude = 0;
            session.geo.geo_longitude = 0;
        }
        removeGeoFromGroup();
        circles.clear();
        markers.clear();
        polygons.clear();
        getView().clearMap();
        getView().showCanvasView();
        VanilaLocation start = getView().getMapCenter();
        if (session.drawingMode == 0) {
            getView().showToast("Drag slider to adjust place area");
            getView().setGeoCircleValues(start,zoomLevel, session.circleRadius);

        }else{
            polygonPoints = mMobilePlatformFactory.newList();
            mIgnorePaddingAdjusting = true;
            getView().showToast("Draw your place of interest on map");
            getView().setGeoPolygonValues(start,zoomLevel);
        }
        // An edit without an interest loads the one stored for this geo and group. This needs
        // session.inGroup to be set, which a group edit supplies and onMapLoaded sets for a member
        // edit.
        if (session.isEditing && session.geoInterest == null){
            FalconTrackDAOFactory factory = (FalconTrackDAOFactory) mMobilePlatformFactory.getDAOFactory();
            GeoInterestDTO geoInterest = null;
            if (session.inGroup.group_uuid != null) {
                geoInterest = factory.getGeoInterestDAO().getRecord(session.geo.geo_uuid, session.inGroup.group_uuid);
            }
            if (geoInterest != null) {
                session.geoInterest = geoInterest;
            }else{
                session.geoInterest = GeoInterestModel.getInstance().newDefaultGeoInterest();
                if (session.isEditing) {
                    // A default interest made for an existing place starts with zero observations.
                    session.geoInterest.observations = 0;
                }
            }
            session.geo.taggedGeoInterest = session.geoInterest;
        }
        getView().showGeoPropertiesView(session);
    }

    /**
     * Acts only for sourceType 0. It takes the geo out of both the enriched list and the uuid list
     * of the session group, so an unsaved or reset geo does not stay in that group's in-memory
     * lists.
     */
    private void removeGeoFromGroup() {
        if (sourceType == 0 && session.inGroup != null && session.geo != null) {
            if (session.inGroup.enriched_geo_list != null) {
                session.inGroup.enriched_geo_list.remove(session.geo);
            }
            if (session.inGroup.geo_uuid_list != null) {
                session.inGroup.geo_uuid_list.remove(session.geo.geo_uuid);
            }
        }
    }

    /**
     * Draws each polygon geo and adds its points to one bounds object. A circle geo adds only its
     * centre, and only when both coordinates are positive. The camera then fits the combined
     * bounds: full padding the first time and half after a success, for example 220 px and then
     * 110 px.
     */
    private void showGeosOnMap(IGenericList<GeoDTO> geos) {
        ILatLngBounds polygonBounds;
        ILatLngBounds bounds = locationApi.newLatLngBounds();
        for (GeoDTO geo : geos) {
            if (geo.geo_polygon != null && geo.geo_polygon.size() > 0) {
                IPolygonOptions polygonOption = LocationModel.getInstance().newPolygonOptions(geo.geo_polygon, "#00bfa5", 8f);
                polygon = getView().addPolygon(polygonOption);
                drawnLocations.addAll(geo.geo_polygon);
                bounds.includeAll(geo.geo_polygon);
                polygonBounds = locationApi.newLatLngBounds();
                polygonBounds.includeAll(geo.geo_polygon);
                polygonBounds.build();
            } else if (geo.geo_latitude > 0 && geo.geo_longitude > 0){
                VanilaLocation location = new VanilaLocation();
                location.latitude = geo.geo_latitude;
                location.longitude = geo.geo_longitude;
                drawnLocations.add(location);
                bounds.include(location);
            }
        }
        try {
            int boundPadding;
            // Any exception from building or animating is caught, and padding goes back to full
            // for the next attempt.
            bounds.build();
            boundPadding = mIgnorePaddingAdjusting ? boundsPaddingPx/2 : boundsPaddingPx;
            getView().animateCameraBounds(bounds, boundPadding);
            mIgnorePaddingAdjusting = true;
        }catch (Exception e){
            e.printStackTrace();
            mIgnorePaddingAdjusting = false;
        }
    }

    public void onPlaceFieldClick() {
        getView().showPlaceSearchView();
    }

    public void onPlaceSearchResultClick(String displayName, VanilaLocation location) {
        getView().setPlaceSearchResultLabel(displayName);
        // Recentres on the chosen place while keeping the current zoom.
        getView().loadMapWith(location.latitude, location.longitude, zoomLevel);
    }

    public void onPlaceSearchError(String message) {
        getView().showErrorMessage(message);
    }

    public void onDrawCircleGeoClick() {
        session.drawingMode = 0;
        // Sets the geo's shape for the new mode, then rebuilds the map for it.
        applyDrawingMode(0);
        resetMapForMode();
    }

    public void onDrawPolygonGeoClick() {
        session.drawingMode = 1;
        applyDrawingMode(1);
        resetMapForMode();
    }

    /**
     * For a new geo, circle mode takes the map centre and slider radius, and polygon mode links
     * the live polygonPoints list. When editing, the original shape is restored: a polygon is
     * copied into a new list so that drawing cannot change originalGeo, and a circle takes its
     * stored radius with the current map centre.
     */
    private void applyDrawingMode(int drawingMode){
        session.drawingMode = drawingMode;
        if (!session.isEditing){
            if(session.drawingMode == 0){
                VanilaLocation center = getView().getMapCenter();
                session.geo.geo_latitude = center.latitude;
                session.geo.geo_longitude = center.longitude;
                session.geo.geo_radius = session.circleRadius;
            }else if(session.drawingMode == 1){
                session.geo.geo_polygon = polygonPoints;
            }
        }else{
            if (originalGeo.geo_polygon != null){
                session.geo.geo_polygon = mMobilePlatformFactory.newList();
                session.geo.geo_polygon.addAll(originalGeo.geo_polygon);
            }else{
                session.geo.geo_radius = originalGeo.geo_radius;
                VanilaLocation center = getView().getMapCenter();
                session.geo.geo_latitude = center.latitude;
                session.geo.geo_longitude = center.longitude;
            }
        }
    }

    /**
     * Updates the zone label, the circle and the zoom. The label measures feet as (r + 76.2) /
     * 0.3048: r = 76.2 gives 500 ft, and r = 1533.9 gives about 5282 ft, shown as "1.0 mi zone".
     * The zoom check uses the radar radius in pixels read before this change.
     */
    public void onGeoDrawCircleRadiusChange(float newRadiusInMeters) {
        float currentRadiusInPx = getView().getRadarViewRadiusInPx();
        System.out.println("RadiusDebug : New Radius " + newRadiusInMeters + " Current Radius " + currentRadiusInPx);
        /**Update feet & mile labels*/
        String feetLabel = "";
        double feetValue = (newRadiusInMeters + 76.2f) / 0.3048f;
        double mileValue = (feetValue / 5280);
        if(mileValue < 1){
            feetLabel = (int)mMobilePlatformFactory.getNumberUtils().roundOffDouble(feetValue) + " ft zone";
        }else{
            feetLabel =  mStringUtils.formatString("%.1f",(float)mileValue);
            feetLabel += " mi zone";
        }
        getView().setUpdateRadiusUnitValue(feetLabel);

        if (newRadiusInMeters == 0) {
            // A zero slider value is treated as the 76.2 m minimum, so the circle never collapses.
            newRadiusInMeters = 76.2f;
        }
        session.circleRadius = newRadiusInMeters;
        getView().setGeoCircleRadius(newRadiusInMeters);

        int deviceWidth = ((MobilePlatformInfo) mMobilePlatformFactory.getPlatformInfo()).deviceWidthInPx;
        // On a 1080 px wide screen, the map zooms out one level above 540 px of radius and zooms
        // in below 180 px.
        int minimumPixel = deviceWidth / 6;

        VanilaLocation center = getView().getMapCenter();
        boolean zoomOut,zoomIn;
        zoomOut = currentRadiusInPx > (deviceWidth>>1);
        zoomIn = currentRadiusInPx < minimumPixel;

        if (zoomOut && !cameraAdjusting){
            float newZoomLevel = zoomLevel - 1;
            getView().animateCamera(center, newZoomLevel);
            cameraAdjusting = true;
        }
        if (zoomIn && !cameraAdjusting){
            float newZoomLevel = zoomLevel + 1;
            getView().animateCamera(center, newZoomLevel);
            cameraAdjusting = true;
        }

        if( !zoomOut && !zoomIn ) {
            adjustZoomForRadar();
        }
    }

    /**
     * Works out how many zoom levels to change, where each level halves or doubles the on-screen
     * size. With width 1080, a radius of 700 px gives a diameter of 1400, halved once to 700, so
     * the zoom drops by 1. A radius of 50 px gives a diameter of 100, doubled to 200 and then 400
     * (at least 360), so the zoom rises by 2.
     */
    private void adjustZoomForRadar() {
        VanilaLocation center = getView().getMapCenter();
        int zoom = 0;
        int deviceWidth = ((MobilePlatformInfo) mMobilePlatformFactory.getPlatformInfo()).deviceWidthInPx;
        int minimumPixel = (deviceWidth / 6);
        int maximumPixel = deviceWidth/3;
        float zoomOutZoomValue;
        float zoomInZoomValue;
        float currentRadiusInPx = getView().getRadarViewRadiusInPx();
        float currentDiameterInPx = currentRadiusInPx * 2;

        if( currentRadiusInPx > (deviceWidth >> 1) && !cameraAdjusting){  /** if currentRadius in pixel is bigger then half of devicewidth */
            while(currentDiameterInPx > deviceWidth){
                currentDiameterInPx = currentDiameterInPx/2;
                zoom++;
            }
            zoomOutZoomValue =  zoomLevel - zoom;
            getView().animateCamera(center, zoomOutZoomValue);
            cameraAdjusting = true;
        }

        if( currentRadiusInPx < minimumPixel && !cameraAdjusting){
            while(currentDiameterInPx < maximumPixel){
                currentDiameterInPx = currentDiameterInPx *2;
                zoom++;
            }
            zoomInZoomValue =  zoomLevel + zoom;
            getView().animateCamera(center, zoomInZoomValue);
            cameraAdjusting = true;
        }
    }


    public void onGeoPolygonDrawingTo(VanilaLocation point) {
        // Each traced point is appended in order. The list may already be the geo's polygon, so
        // the geo sees the point at once.
        polygonPoints.add(point);
    }

    public void onGeoPolygonDrawingComplete() {
        // Draws the finished shape, hides the drawing canvas and links the points to the geo. It
        // then fits the camera to the shape through showGeosOnMap.
        IPolygonOptions polygonOption = LocationModel.getInstance().newPolygonOptions(polygonPoints, "#00bfa5", 15f);
        polygon = getView().addPolygon(polygonOption);
        getView().hideCanvasView();
        session.geo.geo_polygon = polygonPoints;
        IGenericList<GeoDTO> polygonGeos = mMobilePlatformFactory.newList();
        polygonGeos.add(session.geo);
        showGeosOnMap(polygonGeos);
    }

    public void onDeleteButtonClick() {
        getView().showGeoDeleteConfirmationDialog();
        GeoDTO geo = session.geo;
        // The geo label is appended to the prompt and then coloured in place by spanText.
        ISpannableStringBuilder infoLabel = SpannableStringUtil.getNewSpannableStringBuilder("Are you sure, you want to delete ")
                .appendString(geo.geo_label)
                .appendString("?");
        SpannableStringUtil.spanText("#3F3B40",1,infoLabel,geo.geo_label);
        getView().setGeoDeleteDialogInfoLabel(infoLabel);
    }

    public void onGeoDeleteDialogConfirmClick() {
        // The previous CRUD value travels with the delete as actualCrud, and the delete is
        // persisted at once without a snapshot.
        String actualCrud = session.geo.CRUDOperation;
        session.geo.CRUDOperation = "D";
        IGenericList<GroupDTO> groups = null;
        if (session.inGroup != null) {
            groups = mMobilePlatformFactory.newList();
            groups.add(session.inGroup);
        }
        persistGeo(groups, null, actualCrud);
        getView().showCallerView();
    }

    /**
     *
     * Called when done button is clicked
     */
    public void onDoneButtonClick(AddGeoSessionResult result){
        pendingResult = result;
        // Any result other than a delete waits for the snapshot, and persistence then happens in
        // WriteBitmapJob.finish. A delete persists immediately.
        if (!mStringUtils.areXAndYEqual(result.actualCrud,"D")) {
            requestStaticMap();
        }else{
            persistGeo(result.groups, result.memberGeoInterests, result.actualCrud);
        }
    }


    /**
     * Writes the drawn shape into the geo just before syncing. A circle stores the slider radius
     * plus 76.2 m (223.8 becomes 300) at the current map centre and drops the polygon. A polygon
     * zeroes the centre and radius. For an edit, either branch deletes the stored static map
     * attachment records for the geo and clears the reference.
     */
    final void applyDrawingToGeo(GeoDTO geo) {
        if (session.drawingMode == 0) {
            geo.geo_radius = session.circleRadius + 76.2f;
            VanilaLocation center = getView().getMapCenter();
            geo.geo_latitude = center.latitude;
            geo.geo_longitude = center.longitude;
            geo.geo_polygon = null;
            if (originalGeo != null){
                FalconTrackDAOFactory factory = (FalconTrackDAOFactory) mMobilePlatformFactory.getDAOFactory();
                factory.getAttachmentDAO().deleteRecordByColumnAsync("entity_uuid", geo.geo_uuid);
                geo.staticMapAttachmentDTO = null;
            }
        } else {
            geo.geo_latitude = 0;
            geo.geo_longitude = 0;
            geo.geo_radius = 0;
            if (polygonPoints.size() > 0) {
                // Assigns to session.geo rather than the parameter; persistGeo passes session.geo,
                // so both refer to the same object.
                session.geo.geo_polygon = polygonPoints;
            }
            if (originalGeo != null){
                FalconTrackDAOFactory factory = (FalconTrackDAOFactory) mMobilePlatformFactory.getDAOFactory();
                factory.getAttachmentDAO().deleteRecordByColumnAsync("entity_uuid", geo.geo_uuid);
                geo.staticMapAttachmentDTO = null;
            }
        }
    }


    /**
     * Draws the final circle, if any, and requests a snapshot of the map.
     */
    final void requestStaticMap() {
        // Stamps the update time in milliseconds before the snapshot is taken.
        session.geo.updated_datetime = mMobilePlatformFactory.newDateTime().getTimeInMilliseconds();
        if (session.drawingMode == 0) {
            VanilaLocation center = getView().getMapCenter();
            // The circle is built from the location with its accuracy set to the slider radius,
            // which excludes the 76.2 m floor.
            center.accuracy = session.circleRadius;
            getView().addCircle(LocationModel.getInstance().newCircleOptions(center, "#2207B693", "#07B693"));
        }
        getView().showProgress("Please wait", true);
        getView().getStaticMapAsync();
    }

    public void onMapSnapshotAvailable(Object bitmap) {
        // Done leaves a pending result, which takes the attachment. "Add members" leaves none, and
        // WriteBitmapJob.finish then shows the place's detail.
        GeoDTO geo = session.geo;
        // The attachment path comes from the view's output path for this geo's uuid, and the job
        // writes the bitmap to that same path.
        AttachmentDTO attachment = GeoModel.getInstance().newGeoAttachmentForUpload(geo, getView().getFilesOutputPath(geo.geo_uuid));
        if (pendingResult != null) pendingResult.attachment = attachment;
        JobManager.getJobHandler().doJob(new WriteBitmapJob(bitmap,attachment.attachment_path));
    }

    /**
     * Gives the geo to the selected client when it does not already belong to it, writes the drawn
     * shape into it, and syncs it with its interest, groups and per-member interests. It then
     * clears progress and returns to the caller.
     */
    private void persistGeo(IGenericList<GroupDTO> groups, IGenericMap<String, IGenericList<GeoInterestDTO>> memberGeoInterests, String actualCrud) {
        GeoDTO geo = session.geo;
        GeoInterestDTO geoInterest = session.geoInterest;
        if(!GeoModel.getInstance().isBelongsTo(geo,selectedClient.client_uuid)){
            geo.owner_type = "client";
            geo.owner_uuid = selectedClient.client_uuid;
        }
        applyDrawingToGeo(geo);
        GeoModel.getInstance().syncGeo(geo, geoInterest, groups, memberGeoInterests, true, actualCrud);
        getView().showProgress(null, false);
        getView().showCallerView();
    }

    public void onClientItemClick(MultiTenantClientDTO client) {
        // Only recorded here; persistGeo applies it when the place is saved.
        selectedClient = client;
    }

    /**
     * Recentres at once when a fix is known. Otherwise it turns on a single fetch, listens for
     * updates and starts tracking, and the fix then arrives through onVeryFirstLocationUpdate and
     * onLocationUpdate.
     */
    public void onMyLocationButtonClick(){
        VanilaLocation currentLocation = LocationTracker.getInstance().getCurrentLocation();
        if (currentLocation != null){
            getView().loadMapWith(currentLocation.latitude,currentLocation.longitude,zoomLevel);
        }else{
            awaitingMyLocation = true;
            FTUserModel userModel = (FTUserModel) MessengerFactory.getInstance().getUserModel();
            userModel.getLocationSharingConfiguration().frequency.singleFetchOn = true;
            LocationTracker.getInstance().addLocationChangeListener(this);
            LocationSharingModel.getInstance().userStartedTracking(true);
        }
    }

    public void onCancelledLocationSharing(){
        LocationSharingModel.getInstance().userStoppedTracking(false);
    }

    @Override
    public void onVeryFirstLocationUpdate(LocationDTO locationDTO) {
        if (awaitingMyLocation) {
            FTUserModel userModel = (FTUserModel) MessengerFactory.getInstance().getUserModel();
            userModel.getLocationSharingConfiguration().frequency.singleFetchOn = false;
            if( locationDTO == null ){
                getView().showToast("Please check location settings");
                return;
            }
            getView().loadMapWith(locationDTO.latitude, locationDTO.longitude, zoomLevel);
            onLocationUpdate(locationDTO);
        }
    }

    @Override
    public void onStartedListeningUpdates() {

    }

    @Override
    public void onLocationUpdate(LocationDTO locationDTO) {
        // Accepts only a fix with accuracy below 100. It then recentres, unregisters, stops
        // tracking and clears the flag, so coarser updates before it are ignored.
        if (awaitingMyLocation && locationDTO.accuracy < 100) {
            getView().loadMapWith(locationDTO.latitude, locationDTO.longitude, zoomLevel);
            LocationTracker.getInstance().removeLocationChangeListener(this);
            LocationSharingModel.getInstance().userStoppedTracking(true);
            awaitingMyLocation = false;
        }
    }

    @Override
    public void onStoppedListeningUpdates() {

    }

    @Override
    public void onEvent(IEvent event){
        // Events arriving while the screen is torn down or has no view are dropped.
        if (mIsDestroying || getView() == null){
            return;
        }
        super.onEvent(event);
        if (event.isInstanceOf(GroupChangedEvent.class)){
            GroupChangedEvent ce = (GroupChangedEvent) event;
            if (ce.group != null){
                // Replaces the session group with an enriched copy only when the event is for the
                // same group uuid. The view is told about any group change.
                if ((session.inGroup != null && mStringUtils.areXAndYEqual(session.inGroup.group_uuid,ce.group.group_uuid) )){
                    GroupModel.getInstance().enrich(ce.group);
                    session.inGroup = ce.group;
                }
                getView().dispatchGroupChange();
            }
        }
    }

    private void unsubscribeGroupEvents() {
        mEventBus.unsubscribe(GroupChangedEvent.CLASS_NAME, this);
    }

    /**
     * Leaves without saving: it unsubscribes and drops an unsaved geo from the group lists before
     * showing the caller.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        unsubscribeGroupEvents();
        if (getView() != null) {
            removeGeoFromGroup();
            getView().showCallerView();
        }
    }

    @Override
    public void onDestroy() {
        // Removes the location listener in case a my-location wait is still pending, before the
        // base teardown runs.
        LocationTracker.getInstance().removeLocationChangeListener(this);
        unsubscribeGroupEvents();
        super.onDestroy();
    }
}
