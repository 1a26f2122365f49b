/*
 * Drives the home screen by turning lifecycle callbacks, user clicks and event-bus events into
 * calls on the home view and on shared singleton models for members, location sharing, sync and
 * messaging. Once dependencies resolve for a logged-in user, it subscribes to events and runs
 * setupForUser, which requests the follow list. The FollowListChangedEvent that follows either
 * replaces memberList or applies a single-item change, and then drives a chain of storage and
 * location permission prompts. The sharingLocation flag holds the sharing state:
 * updateLocationSharingLabel keeps it in step with the label, and the start/stop toggle inverts
 * it. Selection lives in selectedMember and in each MemberDTO's isSelected flag, and
 * clearSelection resets both together with any shown notification.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.datatype.ICalendar;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.exception.VanilaException;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.MobileBuildInfo;
import com.tortalia.mobile.MobilePlatformInfo;
import com.tortalia.mobile.storage.KeyValueStore;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.falcontrack.domain.events.AddLocalMemberEvent;
import com.velrodor.falcontrack.domain.events.MemberListResultEvent;
import com.velrodor.falcontrack.domain.events.TrackConfigChangeEvent;
import com.velrodor.falcontrack.domain.location.LocationSharingModel;
import com.velrodor.falcontrack.domain.location.LocationTracker;
import com.velrodor.falcontrack.domain.location.geofence.GeoConfigCache;
import com.velrodor.falcontrack.domain.location.geofence.GroupModel;
import com.velrodor.falcontrack.domain.subscriptions.FTPeer2PeerIO;
import com.velrodor.falcontrack.domain.subscriptions.FTUserModel;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.services.MyDataSyncService;
import com.velrodor.falcontrack.services.SyncService;
import com.velrodor.falcontrack.sync.DataCleaner;
import com.velrodor.falcontrack.sync.dtos.LocationSharingConfigDTO;
import com.velrodor.falcontrack.sync.dtos.SOSListDTO;
import com.velrodor.falcontrack.sync.events.MyDataSyncProgressEvent;
import com.velrodor.falcontrack.sync.events.TxnSyncProgressEvent;
import com.velrodor.falcontrack.util.BinderUtil;
import com.velrodor.falcontrack.util.CalendarResolver;
import com.velrodor.falcontrack.views.IHomeView;
import com.velrodor.falcontrack.views.IMapTrackView;
import com.velrodor.falcontrack.views.INavigationListView;
import com.velrodor.messenger.domain.ActiveSessionManager;
import com.velrodor.messenger.domain.MqttAutoConnectHelper;
import com.velrodor.messenger.domain.ProfileConfig;
import com.velrodor.messenger.domain.events.FollowListChangedEvent;
import com.velrodor.messenger.domain.events.InAppNotification;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.domain.subscriptions.SendInviteOrRequestHelper;
import com.velrodor.messenger.services.AppUpdateInfoModel;
import com.velrodor.messenger.services.AppUpdateService;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberAddRemoveDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;
import com.velrodor.messenger.sync.dtos.TopicListSyncInDTO;
import com.velrodor.messenger.sync.dtos.UserDTO;
import com.velrodor.messenger.util.SpannableStringUtil;

/**
 * Home-screen controller built on the base member-event controller. The base class handles member
 * events, and this class adds follow-list, location-sharing, SOS and sync handling on top of it.
 */
public class HomeController extends AbstractMemberEventController<IHomeView> {
    /**
     * Request codes passed to checkForLocationPermission to say why location access is asked. 0
     * precedes toggling sharing, and 1 precedes showing the map of others.
     */
    public static final int LOCATION_ACCESS_TO_SHARE_LOCATION = 0;
    public static final int LOCATION_ACCESS_TO_SHOW_MAP = 1;

    /**
     * Mirrors what the sharing label shows. updateLocationSharingLabel writes it and
     * onPostLocationPermissionGrantedStartLocationSharing inverts it, so the label and this flag
     * must only change through those two methods.
     */
    private boolean sharingLocation;
    /**
     * Member whose quick-info panel was last opened. refreshOrRemoveMember compares against it to
     * detect a second click on the same member, and clearSelection and onBackPressed reset it.
     */
    private MemberDTO selectedMember;
    /**
     * Follow list backing the home list. initialize starts it as an empty platform list, and a
     * full refresh replaces it with the list carried by FollowListChangedEvent.
     */
    private IGenericList<MemberDTO> memberList;
    /**
     * Filled by onSOSButtonClick. Its uuid list is overwritten when MemberListResultEvent returns
     * the members picked in SOS mode.
     */
    private SOSListDTO sosList;
    /**
     * Makes the follow-list handler ask for map location permission at most once.
     * onPostLocationPermissionGrantedSwitchToMap resets it after a grant.
     */
    private boolean locationPromptShown;
    /**
     * Set when the location prompt must wait for the storage permission result. The storage
     * granted and denied callbacks each consume it once.
     */
    private boolean pendingLocationPermissionCheck;
    /**
     * In-app notification currently shown. On a follow-list change it is used to check that the
     * notification's member still exists.
     */
    private InAppNotification currentNotification;
    /**
     * When true, the next FollowListChangedEvent prepares GeoConfigCache once and then clears this
     * flag.
     */
    private boolean geoConfigPending;

    public HomeController(IHomeView view) {
        super(view);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
    }

    /**
     * Resets per-session state: it stops any running sharing, allows location-settings prompts,
     * gives the view's OTP API to the invite helper and starts an empty member list. It runs from
     * onCreate, and again from onDependenciesResolved when the track-others view is not available.
     */
    private void initialize() {
        //We need to reset Any old tasks
        LocationSharingModel.getInstance().forceStop();
        LocationTracker.getInstance().enablePromptingLocationSettings(true);

        SendInviteOrRequestHelper.getInstance().setOtpApi(getView().getOtpApi());

        // An empty list makes setupForUser treat the follow list as not loaded yet, so it requests
        // channels, subscriptions and the full list.
        memberList = mMobilePlatformFactory.newList();
        //Ensure Local Geo Config will be prepared on the next follow list change
        geoConfigPending = true;
    }

    /**
     * Has three outcomes. With no user and a stored auth token it opens the reload view; with no
     * user and no token it opens login; with a user it subscribes and sets up. The early return
     * for a missing user means no event subscriptions are made yet.
     */
    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();

        UserDTO user = getFtUserModel().getUser();
        if (user == null) {
            IHomeView view = getView();
            if (view != null) {

                // Only whether the token is present matters here; its value is not read.
                String userToken = KeyValueStore.getInstance().getString("flag_AUTH_TOKEN", null);
                if (userToken != null) {
                    onReloadProfileIconClick();
                } else {
                    view.showLoginView();
                }
            }
            return;
        }
        // Without the track-others view, the active session is reset and initialize runs again,
        // which empties memberList so that setupForUser reloads everything.
        if (!getView().isTrackOtherViewAvailable()) {
            ActiveSessionManager.getInstance().reset();
            initialize();
        }
        // Subscribing before setupForUser lets this controller receive the FollowListChangedEvent
        // raised by the list load that setupForUser starts.
        subscribeEvents();
        setupForUser(user);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the sharing state is reapplied on resume. If the tracker is not listening, the
        // label keeps whatever it showed before.
        if(LocationTracker.getInstance().isListeningUpdates()){
            updateLocationSharingLabel(true);
        }
    }


    public void onAppUpdateDialogNoThanksButtonClick() {
        // Stores the refusal under this flag in the key-value store. No other method here reads
        // it.
        KeyValueStore.getInstance().putBoolean("Flag_APP_UPDATE_DIALOG_NO_THANKS_SELECTED", true);
    }

    public void onAppUpdateDialogUpdateButtonClick() {
        getView().showPlayStoreView();
    }


    /**
     * Fills the navigation model, and loads channels, event subscriptions and the whole follow
     * list only while memberList is empty. It then settles the sharing label. When permission is
     * granted, the tracker is idle and auto-start applies, it calls the toggle. Because the toggle
     * inverts sharingLocation, that call starts sharing only if the flag is false at that moment.
     */
    private void setupForUser(UserDTO user) {
        getView().setNavigationDataModel(user);
        if (memberList == null || memberList.size() == 0) {
            getChannelModel().getUserOwnedChannels();

            //subscribe to receiving events from now onwards.
            getUserSubscriptionManager().subscribeToEvents();

            //load the whole follow list
            refreshFollowList(null);
        }
        if (getView().isLocationPermissionGranted() ) {
            boolean isListening = LocationTracker.getInstance().isListeningUpdates();
            if (!isListening && LocationSharingModel.getInstance().isAutoStartApplicable()) {
                onPostLocationPermissionGrantedStartLocationSharing();
            } else {
                updateLocationSharingLabel(isListening);
            }
        }else {
            // Without location permission the label always shows the stopped state, whatever the
            // tracker is doing.
            updateLocationSharingLabel(false);
        }
    }

    /**
     * A null member reloads the whole follow-type list; a non-null member updates only that member
     * in the model. Callers pass lookups that may return null, which makes them fall back to a
     * full reload.
     */
    private void refreshFollowList(MemberDTO returnedMember) {
        if (returnedMember == null) {
            getFollowTypeModel().loadFollowTypeList();
        }else {
            getFollowTypeModel().updateMember(returnedMember);
        }
    }

    /**
     * Redraws the navigation list and the member list. Passing modelChanged false also makes the
     * map redraw. Afterwards it runs any location prompt that was deferred for the storage result.
     */
    public void onStoragePermissionGranted() {
        INavigationListView navigationListView = getView().getNavigationListView();
        if (navigationListView != null) {
            navigationListView.refresh();
        }
        updateMemberListView(memberList, false);
        if (pendingLocationPermissionCheck) {
            pendingLocationPermissionCheck = false;
            getView().checkForLocationPermission(LOCATION_ACCESS_TO_SHOW_MAP);
        }
    }

    /**
     * A denial still continues to the deferred location prompt, so the map flow goes ahead without
     * storage access.
     */
    public void onStoragePermissionDenied() {
        if (pendingLocationPermissionCheck) {
            pendingLocationPermissionCheck = false;
            getView().checkForLocationPermission(LOCATION_ACCESS_TO_SHOW_MAP);
        }
    }

    /**
     * modelChanged false means the change did not come through the model, so the map view is told
     * to redraw itself; true skips that step. A null or empty list swaps in the no-data label with
     * its hint text.
     */
    private void updateMemberListView(IGenericList<MemberDTO> memberList, boolean modelChanged) {
        if (!modelChanged && getView().getMapTrackView() != null) {
            getView().getMapTrackView().dispatchModelChange();
        }
        if (memberList != null && !memberList.isEmpty()) {
            getView().hideNoDataLabelAndShowList();
            getView().setDataModel(memberList);
        } else {
            getView().showNoDataLabelAndHideList();
            getView().setNoDataLabel("SHARE your location\nor\nREQUEST contact's location");
        }
    }


    /**
     * Clears selection, then opens the member picker in SOS mode, preselected with the current SOS
     * uuids.
     */
    public void onSOSButtonClick() {
        //Firstly remove old selections if exist.
        clearSelection();
        sosList = getFtUserModel().getSosMemberList();
        // the selected members come back through MemberListResultEvent
        mEventBus.subscribe(MemberListResultEvent.CLASS_NAME, this);
        getView().showMemberListView(MemberListController.LAUNCH_MODE_SOS, memberList, sosList.mSOSMemberUuidList);
    }



    public void onFollowListAddMemberClick() {
        clearSelection();
        // Adding is gated first by the profile's limit for the following topic type, then by
        // contacts permission. With permission the native contact list opens; otherwise only the
        // permission request is made.
        if (ProfileConfig.getInstance().isWithinAddingLimit(ChannelModel.TOPIC_TYPE_FOLLOWING)) {
            if (getView().isContactsPermissionGranted()) {
                getView().showNativeContactListView();
            } else {
                getView().checkForContactsPermission();
            }
        } else {
            getView().showInfoMessage("You have exceeded adding limit, please contact support@app-support.example");
        }
    }


    /**
     * A member who accepted the request and is not blocked is focused on the map when their
     * followers topic exists. Otherwise the user is asked to re-add them, named by display name or
     * else by mobile number. In both fallback cases the quick-info panel is toggled for that
     * member.
     */
    public void onFollowListMemberClick(MemberDTO selectedMember) {
        IMapTrackView mapTrackView = getView().getMapTrackView();
        // Any open map info window is closed first, so a stale window does not stay next to the
        // new selection.
        mapTrackView.dispatchHideInfoWindowIfOpen();
        if( getMemberModel().isMemberAcceptedRequest(selectedMember)  &&
                !getMemberModel().isMemberBlocked(selectedMember)
        ){
            if(getChannelModel().getMemberFollowersTopic(selectedMember) != null) {
                mapTrackView.dispatchMemberClick(selectedMember);
            }else {
                if(mStringUtils.isNullOrEmpty(selectedMember.member_display_name)) {
                    getView().showInfoMessage("Please remove/add " + selectedMember.member_mobile + " again");
                }else {
                    getView().showInfoMessage("Please remove/add " + selectedMember.member_display_name + " again");
                }
                refreshOrRemoveMember(selectedMember);
            }
        } else {
            refreshOrRemoveMember(selectedMember);
        }
    }

    public void onFollowListMoreItemClick() {
        clearSelection();
        getView().showMemberListView(MemberListController.LAUNCH_MODE_DEFAULT, memberList, null);
    }


    /**
     * Builds two labels. t1 describes when sharing ends, and t2 shows either the frequency or
     * "START SHARING". The end condition is picked in priority order: a place target (shown by
     * label, or else by latitude and longitude), then a positive end time, then manual stop. For
     * example, with no target and shareTillTimeInMillis 0, t1 reads "MY LOCATION : till manually
     * stopped".
     */
    final void updateLocationSharingLabel(boolean sharingLocation) {
        // The flag that the sharing control toggles follows the label.
        this.sharingLocation = sharingLocation;
        ISpannableStringBuilder t1Builder = SpannableStringUtil.getNewSpannableStringBuilder(
                "MY LOCATION");
        if (sharingLocation) {
            LocationSharingConfigDTO config = getFtUserModel().getLocationSharingConfiguration();
            // A location target takes precedence over any time limit set in the same config.
            if (config.shareTillLocation != null) {
                if (config.placeLabel != null) {
                    t1Builder.appendString(" : till ").appendString(config.placeLabel);
                } else {
                    t1Builder.appendString(" : till ").appendDouble(config.shareTillLocation.latitude)
                            .appendString(" : ").appendDouble(config.shareTillLocation.longitude);
                }
            } else if (config.shareTillTimeInMillis > 0) {
                // Only a positive millisecond value counts as a time limit; zero or a negative
                // value falls through to the manual-stop text.
                ICalendar calendar = CalendarResolver.getInstance().newCalendar();
                calendar.setDateTimeMillis(config.shareTillTimeInMillis);
                t1Builder.appendString(" : till ").appendString(calendar.getDateTimeLabel
                        ("EEE, MMM d, h:mm a"));
            }else{
                t1Builder.appendString(" : till manually stopped");
            }
            // Colours the "MY LOCATION :" prefix inside t1.
            SpannableStringUtil.spanText("#454545", 1, t1Builder, "MY LOCATION :");

            // frequency label comes as "<first part>/<second part>", the second part is highlighted
            String label = TrackFrequencyController.getResolvedLabel(config.frequency, true);
            // The resolved label is expected to hold one '/', since tokens 0 and 1 are both read.
            // A label "A/B" is shown as "AB", with "B" coloured.
            IGenericList<String> tokens = mStringUtils.splitXWithY(label, "/");
            ISpannableStringBuilder t2Builder = SpannableStringUtil.getNewSpannableStringBuilder(
                    tokens.get(0) + tokens.get(1));
            SpannableStringUtil.spanText("#07B693", 0, 9, t2Builder, tokens.get(1));

            // The stop icon appears while sharing because the next tap stops it, and the pulse
            // animation marks sharing as active.
            getView().setPauseTrackingLabelAndIcon(t2Builder, t1Builder, R.drawable
                    .ic_stop_circle_outline_black_48dp);
            getView().startPulseAnimation();
        } else {
            // In the stopped state t1 is just "MY LOCATION", and the play icon offers to start.
            SpannableStringUtil.spanText("#454545", 1, t1Builder, "MY LOCATION");

            ISpannableStringBuilder t2Builder = SpannableStringUtil.getNewSpannableStringBuilder(
                    "START SHARING");

            getView().setPauseTrackingLabelAndIcon(t2Builder, t1Builder, R.drawable
                    .ic_play_circle_outline_black_48dp);
            getView().stopPulseAnimation();
        }
    }


    /**
     * While the user is already beaming, the label opens the frequency and location configuration
     * instead of toggling. Otherwise it takes the same path as the start button, including the
     * permission check.
     */
    public void onStartLocationSharingLabelClick(){

        //If sharing is in start mode , we will show Location / Frequency config view
        //Else we will Start Sharing Instantly
        if(getFtUserModel().isUserBeaming()){
            getView().showTrackFrequencyView();
        }else{
            onStartLocationSharingButtonClick();
        }
    }



    public void onStartLocationSharingButtonClick() {
        clearSelection();
        if(getView().isLocationPermissionGranted()){
            onPostLocationPermissionGrantedStartLocationSharing();
        }else {
            // Without permission only the request is made, tagged with code 0 to mark it as a
            // sharing request.
            getView().checkForLocationPermission(LOCATION_ACCESS_TO_SHARE_LOCATION);
        }
    }

    /**
     * Toggles rather than sets, so the result depends on the current flag: false starts sharing
     * and true stops it. The label is updated first, then the map view if it exists, and then the
     * sharing model.
     */
    public void onPostLocationPermissionGrantedStartLocationSharing(){

        // toggles sharing on/off
        sharingLocation ^= true;
        updateLocationSharingLabel(sharingLocation);

        if (sharingLocation) {
            if (getView().getMapTrackView() != null) {
                getView().getMapTrackView().dispatchUserStartedTracking();
            }
            LocationSharingModel.getInstance().userStartedTracking(false);
        } else {
            if (getView().getMapTrackView() != null) {
                getView().getMapTrackView().dispatchUserStoppedTracking();
            }
            LocationSharingModel.getInstance().userStoppedTracking(false);


        }
    }

    /**
     * Resetting locationPromptShown lets a later follow-list change prompt again if permission is
     * lost. The viewing-all peer event is sent only while the pub-sub link is connected.
     */
    public void onPostLocationPermissionGrantedSwitchToMap(){
        if(isDebugMode()){
            System.out.println("FragmentDebug : onPostLocationPermissionGrantedSwitchToMap..");
        }
        locationPromptShown = false;
        getView().showTrackOthersView();
        if(mApplication.newOrGetPubSubTransceiver().isConnected()) {
            getPeerIO().sendUserStartedViewingAllEvent();
        }
    }

    /**
     * The denied path also shows the map, but it leaves locationPromptShown as it is, so the
     * follow-list handler does not prompt again.
     */
    public void onPostLocationPermissionDeniedToSwitchToMap(){
        if(isDebugMode()){
            System.out.println("FragmentDebug : onPostLocationPermissionDeniedToSwitchToMap..");
        }
        getView().showTrackOthersView();
        if(mApplication.newOrGetPubSubTransceiver().isConnected()) {
            getPeerIO().sendUserStartedViewingAllEvent();
        }
    }

    /**
     * Moves the selected flag from the previous member to this one, then toggles the panel.
     * Clicking the member whose panel is showing hides it; any other case shows this member and
     * records it. clickedOnSelected is computed from the previous selectedMember, so when member A
     * is shown and A is clicked again, the panel hides and selectedMember stays A.
     */
    final void refreshOrRemoveMember(MemberDTO member) {
        //we need to unselect the old one
        setMemberSelected(selectedMember, false);
        //we need to mark that the model has selection
        setMemberSelected(member, true);

        boolean clickedOnSelected = selectedMember != null && selectedMember.isEqualsTo(member);

        if (getView().getMemberQuickInfoView().isShown() && clickedOnSelected) {
            getView().getMemberQuickInfoView().hideMe();
        } else {
            selectedMember = member;
            getView().getMemberQuickInfoView().showMe(member);
        }


    }

    //selecting
    private static void setMemberSelected(MemberDTO member, boolean isSelected) {
        // Null is ignored. The refresh redraws bound item views so the highlight change becomes
        // visible.
        if (member != null) {
            member.isSelected = isSelected;
            BinderUtil.refreshItemViews(member);
        }
    }

    /**
     * Drops the shown notification, hides the notification view and any map info window, and
     * clears the selected member's flag. Only while the quick-info panel is shown does it also
     * forget selectedMember, clear the flag on the member stored as the panel's tag and hide the
     * panel. With the panel hidden, selectedMember is kept.
     */
    final void clearSelection() {
        currentNotification = null;
        getView().hideInAppNotificationViewIfOpen();
        IMapTrackView mapTrackView = getView().getMapTrackView();
        if (mapTrackView != null) {
            mapTrackView.dispatchHideInfoWindowIfOpen();
        }

        //unselect the old one
        setMemberSelected(selectedMember, false);

        if (getView().getMemberQuickInfoView().isShown()) {

            //clearing selected member
            if (selectedMember != null) {
                selectedMember.isSelected = false;
            }
            selectedMember = null;

            //Clearing it from current tag
            MemberDTO lastShownMember = (MemberDTO) getView().getMemberQuickInfoView().getTag();
            if (lastShownMember != null) {
                lastShownMember.isSelected = false;
            }
            getView().getMemberQuickInfoView().hideMe();
        }
    }


    final void collapseMoreOptionsMenu() {
        getView().collapseMoreOptions();
    }

    @Override
    public void onMemberQuickInfoNavigateToIconClick(MemberDTO member) {
        getView().getMapTrackView().dispatchNavigateToIconClick(member);
    }


    @Override
    protected void onMemberEventCompleteDoRefresh(MemberDTO memberAfterProcessing) {
        // Only delegates to the base class.
        super.onMemberEventCompleteDoRefresh(memberAfterProcessing);
    }

    @Override
    protected void onMemberRemoved(MemberDTO memberBeforeDataProcessing) {
        // Selection is cleared so the panel cannot keep showing a member that has been removed.
        clearSelection();
    }

    @Override
    protected void onMemberEventComplete(MemberDTO memberAfterDataProcessing) {
        // Selection is cleared after any completed member event, so the panel and highlight are
        // rebuilt from fresh state.
        clearSelection();
    }

    //..........................................................................................


    public void onReloadProfileIconClick() {
        IHomeView view = getView();
        if (view != null) {
            view.showReloadView();
        }
    }

    public void onOrganizationsIconClick(){
        IHomeView view = getView();
        if (view != null) {
            view.showOrganizationsListView();
        }
    }

    public void onUsersIconClick(){
        IHomeView view = getView();
        if (view != null) {
            view.showUsersListView();
        }
    }
    public void onTimelineIconClick() {
        IHomeView view = getView();
        if (view != null) {
            view.showTimelineView(null);
        }
    }

    public void onPlacesIconClick() {
        IHomeView view = getView();
        if (view != null) {
            view.showPlaceListView();
        }
    }

    public void onProfileItemClick() {
        IHomeView view = getView();
        if (view != null) {
            view.showProfileView();
        }
    }

    public void onGroupsIconClick() {
        IHomeView view = getView();
        if (view != null) {
            view.showGroupListView(GroupListController.LAUNCH_MODE_ALL);
        }
    }

    public void onMessengerItemClick() {
        // The active session is pointed at the user's followers topic before the messenger view
        // opens, so the messenger starts in that topic.
        TopicDTO currentSession = getChannelModel().getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWERS);
        ActiveSessionManager.getInstance().getCurrentContext().withTopic(currentSession);
        getView().showMessengerView();
    }

    public void onSettingsItemClick() {
        getView().showSettingsView();
    }

    public void onCheckInItemClick() {
        getView().showCheckInView();
    }

    public void onLogoutSyncComplete() {
        IHomeView view = getView();
        if (view != null) {
            view.showLogoutView();
        }
    }

    public void onReportBugItemClick() {
        MobilePlatformInfo platformInfo = (MobilePlatformInfo) mMobilePlatformFactory.getPlatformInfo();
        String deviceInfo = platformInfo.getDeviceMakeModel();
        String mobileNumber = KeyValueStore.getInstance().getString("Flag_USER_PHONE_NUMBER", null);
        MobileBuildInfo buildInfo = (MobileBuildInfo) mMobilePlatformFactory.getBuildInfo();
        // Support text reads "name, phone, App build, device". A missing stored phone number
        // appears as "null", because string concatenation renders null that way.
        String information = getFtUserModel().getUser().display_name + ", " + mobileNumber + ", App " +
                buildInfo.currentBuildName + ", " + deviceInfo;
        IHomeView view = getView();
        if (view != null) {
            view.showEmailView("support@app-support.example", information);
        }
    }

    public void onRateAppItemClick() {
        IHomeView view = getView();
        if (view != null) {
            view.showPlayStoreView();
        }
    }

    public void onPrivacyPolicyItemClick() {
        IHomeView view = getView();
        if (view != null) {
            // The policy address is the server base URL with "/terms.html" appended.
            view.showPrivacyPolicyView(((MobileBuildInfo)mBuildInfo).serverBaseUrl+"/terms.html");
        }
    }


    /**
     * Lists the nine event types that onEvent handles. unsubscribeEvents removes the same nine, so
     * both lists must be changed together. MemberListResultEvent is subscribed separately and only
     * for one shot.
     */
    private void subscribeEvents() {
        mEventBus.subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        mEventBus.subscribe(FailureResponseDTO.CLASS_NAME, this);
        mEventBus.subscribe(MemberDTO.CLASS_NAME, this);
        mEventBus.subscribe(InAppNotification.CLASS_NAME, this);
        mEventBus.subscribe(AddLocalMemberEvent.CLASS_NAME, this);
        mEventBus.subscribe(FollowListChangedEvent.CLASS_NAME, this);
        mEventBus.subscribe(MyDataSyncProgressEvent.CLASS_NAME, this);
        mEventBus.subscribe(TxnSyncProgressEvent.CLASS_NAME, this);
        mEventBus.subscribe(TrackConfigChangeEvent.CLASS_NAME, this);
    }

    private void unsubscribeEvents(){
        mEventBus.unsubscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(FailureResponseDTO.CLASS_NAME, this);
        mEventBus.unsubscribe(MemberDTO.CLASS_NAME, this);
        mEventBus.unsubscribe(InAppNotification.CLASS_NAME, this);
        mEventBus.unsubscribe(AddLocalMemberEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(FollowListChangedEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(MyDataSyncProgressEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(TxnSyncProgressEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(TrackConfigChangeEvent.CLASS_NAME, this);
    }

    /**
     * Events arriving during destroy or without a view are dropped. The base class handles each
     * event first; then only the first matching type branch runs.
     */
    @Override
    public void onEvent(IEvent event) {
        if(mIsDestroying || getView() == null){
            return;
        }
        super.onEvent(event);

        if(event.isInstanceOf(NetResponseProcessingCompletedEvent.class)){
            NetResponseProcessingCompletedEvent netRespEvent = (NetResponseProcessingCompletedEvent)event;
            // An attachment result replaces the image attachment of the first member with the same
            // attachment uuid. It then redraws that member's row, the quick-info panel if it shows
            // that member, and the map marker. The break stops after the first match.
            if(mStringUtils.areXAndYEqual(netRespEvent.mRequestType, AttachmentDTO.CLASS_NAME)){
                AttachmentDTO attachment = (AttachmentDTO) netRespEvent.mProcessedResultDTO;
                for (MemberDTO member : memberList) {
                    if (member.member_image_attachment != null &&
                            mStringUtils.areXAndYEqual(member.member_image_attachment.attachment_uuid,
                                    attachment.attachment_uuid)) {
                        member.member_image_attachment = attachment;
                        BinderUtil.refreshItemViews(member);
                        if(getView().getMemberQuickInfoView().isShown() && member.isEqualsTo(selectedMember)){
                            getView().getMemberQuickInfoView().refresh();
                        }
                        if (getView().getMapTrackView() != null) {
                            getView().getMapTrackView().dispatchMemberAttachmentChange(member);
                        }
                        break;
                    }
                }
            }else if(mStringUtils.areXAndYEqual(netRespEvent.mRequestType, "API_MESSAGE")){
                // API_MESSAGE results carry different DTO types. Each type is mapped to a member
                // and passed to refreshFollowList, which updates just that member or, when the
                // lookup gives null, reloads the whole list.
                DataObject resultDTO = netRespEvent.mProcessedResultDTO;
                if (resultDTO.isInstanceOf(MemberDTO.class)) {
                    MemberDTO member = (MemberDTO) resultDTO;
                    // CRUD "B" signals a block. If this user blocked the member, the member stays
                    // in the model and is marked through updateAddingBlockedMember; otherwise the
                    // member blocked this user and is removed by mobile number.
                    if(mStringUtils.areXAndYEqual(member.CRUDOperation, "B")){
                        boolean blockedByUser = getMemberModel().isUserBlockedMember(member);
                        String memberName = member.member_display_name;
                        if(mStringUtils.isNullOrEmpty(member.member_display_name)) {
                            memberName = member.member_mobile;
                        }
                        if(blockedByUser){
                            getFollowTypeModel().updateAddingBlockedMember(member);
                            getView().showInfoMessage("You've blocked "+memberName+" before contacting, you've to unblock");
                        }else {
                            getFollowTypeModel().removeMember(member.member_mobile);
                            getView().showInfoMessage(memberName + " blocked you, adding not allowed");
                        }
                    }else {
                        refreshFollowList(member);
                    }
                }else if(resultDTO.isInstanceOf(MemberAddRemoveDTO.class)){
                    MemberAddRemoveDTO addRemoveDTO = (MemberAddRemoveDTO) resultDTO;
                    MemberDTO returnedMember = getFollowTypeModel().getExistingMember(addRemoveDTO.member);
                    refreshFollowList(returnedMember);
                }else if(resultDTO.isInstanceOf(MemberStateDTO.class)){
                    MemberStateDTO stateDTO = (MemberStateDTO) resultDTO;
                    MemberDTO returnedMember = getFollowTypeModel().getExistingMemberByUuid(stateDTO.member_uuid);
                    refreshFollowList(returnedMember);
                }else if(resultDTO.isInstanceOf(TopicListSyncInDTO.class)){
                    TopicListSyncInDTO syncInDTO = (TopicListSyncInDTO) resultDTO;
                    // Only the first topic in the list is used. A null first entry leaves
                    // returnedMember null, which triggers a full reload.
                    TopicDTO topicDTO = syncInDTO.topic_list.get(0);
                    MemberDTO returnedMember = null;
                    if(topicDTO != null) {
                        returnedMember = getFollowTypeModel().getExistingMemberByUuid(topicDTO.topic_owner_uuid);
                    }
                    refreshFollowList(returnedMember);
                }
            }else if(mStringUtils.areXAndYEqual(netRespEvent.mRequestType, "SEND_VIA_OTHER_APP")){
                // For SEND_VIA_OTHER_APP the contained unique id holds the contact number, and
                // that member is removed from the follow model.
                String contactNumber = netRespEvent.mContainedObjectUniqueId;
                getFollowTypeModel().removeMember(contactNumber);
            }

        }else if(event.isInstanceOf(MyDataSyncProgressEvent.class)){
            MyDataSyncProgressEvent myDataSyncProgressEvent = (MyDataSyncProgressEvent)event;
            // resultState 2 shows the error message and download-done ends the progress. Both
            // continue with a regular sync refresh, so a first-time data sync leads into the
            // normal sync.
            if(myDataSyncProgressEvent.resultState == 2){
                getView().showProgress(false);
                getView().showErrorMessage(myDataSyncProgressEvent.resultMessage);
                startSyncRefresh();
            }else if(myDataSyncProgressEvent.syncState == MyDataSyncService.DOWNLOAD_STEP_DONE){
                getView().showProgress(false);
                startSyncRefresh();
            }

        }else if(event.isInstanceOf(TxnSyncProgressEvent.class)){
            TxnSyncProgressEvent txnSyncEvent = (TxnSyncProgressEvent)event;
            // resultState 0 means the sync is running. Any other value hides the progress, but
            // only 1 rebuilds the screen and starts the connectivity helpers.
            if(txnSyncEvent.resultState == 0){
                getView().showProgress(true);
                getView().showProgressMessage("Syncing ...");
            }else {
                getView().showProgress(false);
                if(txnSyncEvent.resultState == 1) {
                    //setup all again for the follow list
                    memberList.clear();
                    setupForUser(getFtUserModel().getUser());

                    GeoConfigCache.getInstance().prepare();
                    // The watchdog registered here is removed in onDestroy.
                    MqttAutoConnectHelper.getInstance().addConnectivityWatchDog(this);
                    MqttAutoConnectHelper.getInstance().subscribeToEvents();

                    //connect to the topics of the followed groups
                    IGenericList<String> followingGroupLists = getFtUserModel().getLocationSharingConfiguration().followingGroupUuidList;
                    // The followed groups' uuids are turned into topic paths, so auto-connect also
                    // subscribes to those group topics.
                    IGenericList<String> topicPaths = GroupModel.getInstance().getTopicPathsFor(followingGroupLists);

                    MqttAutoConnectHelper.getInstance().autoConnectIfRequired(topicPaths);
                    LocationTracker.getInstance().onSyncAdapterAvailable();

                    // Update status 1 shows the update information in this view.
                    if(AppUpdateService.getAppUpgradeStatus() == 1){
                        new AppUpdateInfoModel().showIn(getView());
                    }
                }
            }

        }else if (event.isInstanceOf(AddLocalMemberEvent.class)) {
            AddLocalMemberEvent addMemberEvent = (AddLocalMemberEvent) event;
            // The user's own number is rejected before any model state is changed.
            if(mStringUtils.areXAndYEqual(addMemberEvent.member.member_mobile, getFtUserModel().getUser().mobile)){
                getView().showInfoMessage("Cannot add your own contact number to the followers list.");
                return;
            }

            // share and follow each add a state with value 1 to the followers or following topic
            // model, and both flags may be set. These states are recorded before the duplicate
            // check below.
            if(addMemberEvent.share){
                getFollowTypeModel().addMemberState(ChannelModel.TOPIC_TYPE_FOLLOWERS, 1, addMemberEvent.member);
            }
            if(addMemberEvent.follow){
                getFollowTypeModel().addMemberState(ChannelModel.TOPIC_TYPE_FOLLOWING, 1, addMemberEvent.member);
            }


            IGenericList<MemberDTO> followListModel = this.memberList;
            if (addMemberEvent.member != null && followListModel != null) {
                // A member already in the list is rejected only if they are already in the topic
                // being requested; otherwise the add goes ahead.
                if (followListModel.contains(addMemberEvent.member)) {
                    MemberDTO existing = followListModel.get(followListModel.indexOf(addMemberEvent.member));
                    if (addMemberEvent.share && getFollowTypeModel().isInFollowerTopics(existing)) {
                        getView().showInfoMessage(addMemberEvent.member.member_display_name + " is already added.");
                        return;
                    }
                    if (addMemberEvent.follow && getFollowTypeModel().isInFollowingTopics(existing)) {
                        getView().showInfoMessage(addMemberEvent.member.member_display_name + " is already added.");
                        return;
                    }
                }
                // The list is re-sorted after each insert so it keeps natural order. modelChanged
                // false also makes the map redraw.
                followListModel.add(addMemberEvent.member);
                followListModel.sortByNaturalOrder();
                updateMemberListView(followListModel, false);
                // Sharing with a member sends an invite and starts the user's own sharing if it is
                // off. Following sends a track request.
                if(addMemberEvent.share){
                    getUserSubscriptionManager().sendTrackInviteTo(addMemberEvent.member.member_mobile);

                    //start sharing if the user isn't sharing already
                    if (!getFtUserModel().isUserBeaming()) {
                        LocationSharingModel.getInstance().userStartedTracking(false);
                        updateLocationSharingLabel(true);
                    }
                }
                if(addMemberEvent.follow) {
                    getUserSubscriptionManager().sendTrackRequestTo(addMemberEvent.member.member_mobile);
                }
            }
        }else if (event.isInstanceOf(MemberListResultEvent.class)) {
            MemberListResultEvent memberListResultEvent = (MemberListResultEvent) event;
            // Ends the one-shot subscription from onSOSButtonClick, and the picked uuids replace
            // the SOS list.
            mEventBus.unsubscribe(MemberListResultEvent.CLASS_NAME, this);
            sosList.mSOSMemberUuidList = memberListResultEvent.memberUuidList;
        } else if (event.isInstanceOf(InAppNotification.class)) {
            InAppNotification inAppNotification = (InAppNotification) event;
            // clearSelection also resets currentNotification, so it must run before the new
            // notification is recorded.
            clearSelection();
            currentNotification = inAppNotification;
            int awaitingReceiveMembers = getFollowTypeModel().getAwaitingOnReceiveMemberCount();
            getView().showInAppNotificationView(inAppNotification,awaitingReceiveMembers);

        } else if (event.isInstanceOf(FollowListChangedEvent.class)) {
            FollowListChangedEvent followListChangedEvent = (FollowListChangedEvent) event;

            // The first follow-list change after initialize prepares the geo config once, and
            // later changes skip it.
            if(geoConfigPending){
                geoConfigPending = false;
                GeoConfigCache.getInstance().prepare();
            }

            //selected member may have been removed from the list
            if (selectedMember != null) {
                // If the selected member no longer exists in the model, selection is cleared.
                // Otherwise its flag is forced back on and the row redrawn.
                if (getFollowTypeModel().getExistingMember(selectedMember) == null) {
                    clearSelection();
                } else {
                    selectedMember.isSelected = true; //forcing
                    BinderUtil.refreshItemViews(selectedMember);
                }
            }

            //member of the shown notification may have been removed from the list
            else if(currentNotification != null){
                // The notification's dataObject is read as a MemberDTO and looked up again in the
                // follow model.
                MemberDTO selectedFromNot = (MemberDTO) currentNotification.dataObject;
                selectedFromNot = getFollowTypeModel().getExistingMember(selectedFromNot);
                if (selectedFromNot == null) {
                    clearSelection();
                } else {
                    BinderUtil.refreshItemViews(selectedFromNot);
                }

            }

            // An index of -1 or an empty list means a full refresh that adopts the event's list.
            // Otherwise a single-item notification is sent and the method returns before the
            // permission handling below. The one exception is a create that leaves exactly one
            // member, which falls through to the full path.
            if (followListChangedEvent.indexOfMember != -1 && memberList.size() > 0) {
                // A non-negative previous index marks a move. An "R" operation also redraws the
                // moved item before the move is notified.
                if(followListChangedEvent.wasAtIndexOfMember >= 0){
                    //member moved from one position to another
                    if(isDebugMode()){
                        System.out.println("ListDebug : refreshed by item case replace");
                    }
                    if(mStringUtils.areXAndYEqual(followListChangedEvent.member.CRUDOperation, "R")){
                        BinderUtil.refreshItemViews(followListChangedEvent.member);
                    }
                    getView().notifyItemMoved(followListChangedEvent.wasAtIndexOfMember,followListChangedEvent.indexOfMember,
                            followListChangedEvent.member);
                    return;

                }else {
                    // Operations other than create: "U" redraws the row and notifies a change, and
                    // any other operation notifies a removal.
                    if (!mStringUtils.areXAndYEqual(followListChangedEvent.memberCrudOperation, "C")) {
                        if (mStringUtils.areXAndYEqual(followListChangedEvent.memberCrudOperation, "U")) {
                            if(isDebugMode()){
                                System.out.println("ListDebug : refreshed by item case 1");
                            }
                            BinderUtil.refreshItemViews(followListChangedEvent.member);
                            getView().notifyItemChanged(followListChangedEvent.indexOfMember, followListChangedEvent.member);
                            return;
                        } else {
                            if(isDebugMode()){
                                System.out.println("ListDebug : refreshed by item case 2");
                            }
                            getView().notifyItemRemoved(followListChangedEvent.indexOfMember, followListChangedEvent.member);
                            return;
                        }

                    }else if(memberList.size() != 1){
                        if(isDebugMode()){
                            System.out.println("ListDebug : refreshed by item case 0");
                        }
                        // A create into a list that now holds more than one member is animated as
                        // a single insert.
                        getView().notifyItemInserted(followListChangedEvent.indexOfMember, followListChangedEvent.member);
                        return;
                    }else{
                        // With exactly one member after a create, the event's list is adopted and
                        // the full display path below runs, which swaps the no-data label for the
                        // list.
                        if(isDebugMode()){
                            System.out.println("ListDebug : refreshed by item case 0");
                        }
                        //need to fall through, showlist
                        this.memberList = followListChangedEvent.memberList;
                    }
                }
            }else{
                if(isDebugMode()){
                    System.out.println("ListDebug : refreshed all items");
                }
                this.memberList = followListChangedEvent.memberList;
            }

            // Each full refresh asks for storage permission again while it is missing.
            if (!getView().isStoragePermissionGranted()) {
                getView().checkForStoragePermission();
            }
            // modelChanged true skips the map redraw request in updateMemberListView.
            updateMemberListView(memberList, true);
            if(isDebugMode()){
                System.out.println("FragmentDebug : swapAndShowListOrInfo..");
            }

            if(isDebugMode()){
                System.out.println("FragmentDebug : showTrackOthersView..");
            }

            // Permission chain: with location granted, the map is shown and the label synced with
            // the tracker. With only storage granted, location is asked once. With neither, the
            // location prompt waits for the storage result through pendingLocationPermissionCheck.
            if(getView().isLocationPermissionGranted()){
                onPostLocationPermissionGrantedSwitchToMap();
                //check if tracking is available now and update the label accordingly
                boolean isListening = LocationTracker.getInstance().isListeningUpdates();
                updateLocationSharingLabel(isListening);
            }else if(getView().isStoragePermissionGranted()){
                //ask for location only once storage is granted
                if(!locationPromptShown) {
                    locationPromptShown = true;
                    getView().checkForLocationPermission(LOCATION_ACCESS_TO_SHOW_MAP);
                }
            }else{
                //location permission will be asked after the storage permission result
                pendingLocationPermissionCheck = true;
            }
        }else if(event.isInstanceOf(FailureResponseDTO.class)){
            FailureResponseDTO failResp = (FailureResponseDTO)event;
            //authorization failure: clean data and go back to login
            if(failResp.type == 1){
                // Unsubscribing first stops further events from reaching this controller while
                // data is cleaned and login is shown.
                unsubscribeEvents();
                DataCleaner.cleanDataOnAuthorizationFailure();
                getView().showLoginView();
            }
        }else if(event.isInstanceOf(TrackConfigChangeEvent.class)){
            // A tracking config change reloads the whole follow list.
            refreshFollowList(null);
        }
    }


    @Override
    public void onConnectedHandleAppSpecificStates(){
        // After a reconnect, and only once onStart has run with location permission, the beaming
        // and viewing flags are reset. Then the current beam state from sharingLocation and
        // viewing-all are announced, so peers learn the state again.
        if(mIsOnStartCalled && getView().isLocationPermissionGranted()){
            getFtUserModel().setUserBeaming(false);
            getFtUserModel().setUserViewing(false);

            if(sharingLocation){
                getPeerIO().sendUserStartedBeamEvent();
            }else{
                getPeerIO().sendUserStoppedBeamEvent();
            }
            getPeerIO().sendUserStartedViewingAllEvent();
        }
    }

    @Override
    public void hideConnectivityBannerView() {
        getView().hideConnectivityBannerView();
    }

    @Override
    public void showConnectivityBannerView(String title, String subtitle, boolean showSubtitleInSameLine) {
        getView().showConnectivityBannerView(title, subtitle, showSubtitleInSameLine);
    }

    private static FTUserModel getFtUserModel() {
        return ((FTUserModel) MessengerFactory.getInstance().getUserModel());
    }
    private static FTPeer2PeerIO getPeerIO(){
        return ((FTPeer2PeerIO) MessengerFactory.getInstance().getPeer2PeerIO());
    }

    /**
     * True only when the follow list has members and the pub-sub link is connected.
     */
    final boolean isConnectedWithMembers() {
        boolean pubSubConnected = mApplication.newOrGetPubSubTransceiver().isConnected();
        return memberList != null && memberList.size() > 0 && pubSubConnected;
    }

    private boolean isDebugMode(){
        return mMobilePlatformFactory.getBuildInfo().isDebugBuild();
    }


    @Override
    public void onStop() {
        // Selection is cleared before the base stop, so the panel and highlights do not survive
        // the stop.
        clearSelection();
        super.onStop();
    }

    @Override
    protected void onStopUnsubscribe() {
        super.onStopUnsubscribe();
        // In-app notifications stop on stop. The other subscriptions made by subscribeEvents stay
        // until onDestroy.
        mEventBus.unsubscribe(InAppNotification.CLASS_NAME, this);
    }

    /**
     * Back steps through the screen in order: close the quick-info panel, else collapse the
     * more-options menu, else run the base back handling and exit the application.
     */
    @Override
    public void onBackPressed() {
        if (getView() == null) {
            return;
        }
        if (getView().getMemberQuickInfoView().isShown()) {

            //clearing selected member
            if (selectedMember != null) {
                selectedMember.isSelected = false;
                selectedMember = null;
            }

            //Clearing it from current tag
            MemberDTO lastShownMember = (MemberDTO) getView().getMemberQuickInfoView().getTag();
            if (lastShownMember != null) {
                lastShownMember.isSelected = false;
            }
            getView().getMemberQuickInfoView().hideMe();
        } else if (getView().isMoreOptionsMenuExpanded()) {
            getView().collapseMoreOptions();
        } else {
            super.onBackPressed();
            getView().exitApplication();
        }
    }


    @Override
    public void onDestroy() {
        // Removes the watchdog added after a successful transaction sync and this class's
        // subscriptions before the base teardown runs.
        MqttAutoConnectHelper.getInstance().removeConnectivityWatchDog(this);
        unsubscribeEvents();
        super.onDestroy();
    }

    //syncs my data first if it was never synced, otherwise starts a regular refresh
    final void refreshData() {
        // The flag is false until my-data sync has been done; until then a call runs that sync
        // instead of a regular refresh.
        if (!KeyValueStore.getInstance().getBoolean("Flag_MYDATA_SYNCED", false)) {
            MyDataSyncService.getInstance().syncUpdates(getView());
        } else {
            startSyncRefresh();
        }

    }

    /**
     * Shows progress, then starts a sync. A false result from syncUpdates means a sync is already
     * running, so the pending request queues are processed instead. In this class only the sync
     * progress branches of onEvent hide the progress.
     */
    private  void startSyncRefresh() {
        getView().showProgress(true);
        getView().showProgressMessage("Refreshing...");
        try {
            if (!SyncService.getInstance().syncUpdates()) {
                //sync already in progress, just process the pending queues
                System.out.println("SyncWatcherController:onSyncAlreadyInProgress..");
                mMobilePlatformFactory.getSyncAdapter().getNetRequestQueue().processQueues();
            }
        } catch (VanilaException e) {
            //restart the sync service
            unsubscribeEvents();
            SyncService.getInstance().onCreate();
            subscribeEvents();
            SyncService.getInstance().onStart();
        }

    }

}
