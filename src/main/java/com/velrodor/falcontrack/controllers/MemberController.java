/*
 * Drives the single-member screen: it shows the given member's info and follow state, turns a
 * known location into a static map request plus address, time and accuracy labels, and passes icon
 * taps to the view or to inherited member handlers. Call loadWith before onDependenciesResolved,
 * because that step subscribes to the event bus and immediately renders the stored member. Map
 * responses, follow-list changes and in-app notifications then arrive through onEvent, while the
 * following-member loader, registered in onCreate, triggers redraws through the listener
 * callbacks. Back press and destroy remove the loader listener; stop and destroy drop the bus
 * subscriptions.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.eventbus.IEvent;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.MobilePlatformInfo;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;
import com.velrodor.falcontrack.domain.track.TrackMemberModel;
import com.velrodor.falcontrack.sync.dtos.StaticMapDTO;
import com.velrodor.falcontrack.sync.dtos.StaticMapOutDTO;
import com.velrodor.falcontrack.sync.events.AuthorizationFailureEvent;
import com.velrodor.falcontrack.sync.gateways.StaticMapGateway;
import com.velrodor.falcontrack.util.CalendarResolver;
import com.velrodor.falcontrack.views.IMemberView;
import com.velrodor.messenger.domain.events.FollowListChangedEvent;
import com.velrodor.messenger.domain.events.InAppNotification;
import com.velrodor.messenger.domain.subscriptions.FollowingMemberModel;
import com.velrodor.messenger.domain.subscriptions.IFollowingMemberModelLoaderChangeListener;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.util.SpannableStringUtil;

public class MemberController extends AbstractMemberEventController<IMemberView> implements IFollowingMemberModelLoaderChangeListener {

    /**
     * Member being shown; onEvent replaces it when the follow list changes, and a null result
     * there sends the user back to the caller view.
     */
    private MemberDTO member;
    /**
     * Last location passed to updateLocationInfo; echoLoadGeoAddress and the navigate action read
     * it, so it must be set before they run.
     */
    private LocationDTO location;

    public MemberController(IMemberView iView) {
        super(iView);

    }

    public void loadWith(MemberDTO member){
        this.member = member;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The options menu holds one entry, "Settings", whose handler onSettingsIconClick does
        // nothing.
        IGenericList<String> optionsList = mMobilePlatformFactory.newList();
        optionsList.add("Settings");
        getView().setOptionsButtonList(optionsList);
        // Paired with removeLoaderListener in onBackPressed and onDestroy; until it is removed,
        // the loader keeps calling this controller.
        MessengerFactory.getInstance().getFollowingMemberModelLoader().addFollowingMemberModelLoaderChangeListener(this);
    }
    
    @Override
    public void onDependenciesResolved() {
        super.onDependenciesResolved();

        mEventBus.subscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        mEventBus.subscribe(FailureResponseDTO.CLASS_NAME, this);
        mEventBus.subscribe(AuthorizationFailureEvent.CLASS_NAME, this);
        mEventBus.subscribe(FollowListChangedEvent.CLASS_NAME, this);
        mEventBus.subscribe(InAppNotification.CLASS_NAME, this);

        // Renders right after subscribing, so member must already be set through loadWith.
        refreshView();
    }

    private void refreshView(){

        // Passing null clears the stored location and shows the no-location label, so every redraw
        // starts without a map or an address.
        updateLocationInfo(null);

        getView().getMemberInfoView().showMe(member);

        // The check-in icon is shown only when the member is in the following topics.
        if(getFollowTypeModel().isInFollowingTopics(member)) {
            getView().showCheckinIcon();
        }else{
            getView().hideCheckinIcon();
        }
    }

    /**
     * With a location, requests a map and fills in the address; with null, resets the location
     * area and returns before showing progress, so no spinner is started.
     */
    public void updateLocationInfo(LocationDTO location) {
        this.location = location;

        if(this.location == null){
            echoNoLocationInfoAvailable();
            return;
        }

        getView().showProgress(true);

        if(this.location !=null){
            StaticMapOutDTO staticMapOutDTO = new StaticMapOutDTO();
            staticMapOutDTO.centerLatitude = this.location.latitude;
            staticMapOutDTO.centerLongitude = this.location.longitude;
            // The map is centred on the fix at zoom 17, at full device width and a third of its
            // height; e.g. a 1080x1920 screen asks for 1080x640 pixels (integer division).
            staticMapOutDTO.zoomLevel = 17;
            MobilePlatformInfo platfromInfo = (MobilePlatformInfo)mMobilePlatformFactory.getPlatformInfo();
            staticMapOutDTO.width = platfromInfo.deviceWidthInPx;
            staticMapOutDTO.height = platfromInfo.deviceHeightInPx/3;
            // Tags the request with MemberDTO.CLASS_NAME; onEvent accepts a StaticMapDTO response
            // only when its request type equals this value, and only then hides the progress
            // started above.
            staticMapOutDTO.entityName = MemberDTO.CLASS_NAME;

            StaticMapGateway staticMapGateway  = (StaticMapGateway)mSyncAdapter.getSyncGateway(StaticMapGateway.CLASS_NAME);

            staticMapGateway.fireLoadStaticMapRequest(staticMapOutDTO, true);
        }

        // An empty address is resolved by the view through loadGeoAddress; a stored one is shown
        // at once.
        if(mStringUtils.isNullOrEmpty(location.geoAddress)) {
            getView().loadGeoAddress(location);
        }else{
            echoLoadGeoAddress(location);
        }

        getView().showNavigateToIcon();

        getView().showTimeAndLocationAccuracyLayout();

    }

    /**
     * Hides the time/accuracy layout and the navigate icon so nothing from an earlier location
     * stays visible.
     */
    public void echoNoLocationInfoAvailable(){
        ISpannableStringBuilder noLocationLabel = SpannableStringUtil.getNewSpannableStringBuilder("No location information available.");
        getView().setMemberGeoAddress(noLocationLabel);

        getView().hideTimeAndLocationAccuracyLayout();

        getView().hideNavigateToIcon();
    }

    public void echoLoadGeoAddress(LocationDTO location){
        ISpannableStringBuilder geoAddress = SpannableStringUtil.getNewSpannableStringBuilder(location.geoAddress);
        getView().setMemberGeoAddress(geoAddress);

        // Reads accuracy and time from the stored field rather than the argument, so
        // updateLocationInfo must have stored the same location first.
        getView().setLocationAccuracyLabel(this.location.accuracy);

        // Formats the fix time as full month name, two-digit day and four-digit year, then 12-hour
        // time with an AM/PM marker, separated by three spaces.
        String locationTime = CalendarResolver.getInstance().newCalendar(this.location.locationTime)
                .getDateTimeLabel("MMMM dd, yyyy   h:mm a");
        getView().setMemberLocationTime(locationTime);
    }

    //Local Events
    public void onNavigateIconClick() {
        // Passes the stored location as it is; when none is known, echoNoLocationInfoAvailable has
        // hidden the navigate icon.
        getView().showGoogleNavigationView(location);
    }

    public void onMessengerIconClick() {
        onMemberQuickInfoChatIconClick(member);
    }

    public void onAddGeoIconClick() {
        onAddGeoIconClick(member);
    }


    /**
     * The geo-history and history icons both go to the same inherited check-in handler.
     */
    public void onGeoHistoryIconClick() {
        onMemberQuickInfoCheckInIconClick(member);
    }

    public void onHistoryIconClick() {
        onMemberQuickInfoCheckInIconClick(member);
    }

    public void onSMSIconClick() {
        // With no mobile number the tap does nothing.
        if(member.member_mobile != null) {
            getView().sendSmsTo(member.member_mobile, " Hi Dude !");
        }
    }

    public void onCallIconClick() {
        if(member.member_mobile != null) {
            getView().showCallView(member.member_mobile);
        }
    }

    public void onSettingsIconClick() {

    }

    @Override
    protected void onMemberRemoved(MemberDTO member) {
        // Leaving the screen is the only reaction once the shown member has been removed.
        returnToCaller();
    }

    private void returnToCaller(){
        getView().showCallerView();
    }

    @Override
    protected void onMemberEventComplete(MemberDTO member){
        // Closes any open in-app notification once a member event finishes.
        getView().hideInAppNotificationViewIfOpen();
    }

    @Override
    public void onLoaderUpdatedMember(MemberDTO member) {
        // Redraws only for the loader entry that matches the shown member by isEqualsTo; updates
        // to other members are ignored.
        if(this.member != null && this.member.isEqualsTo(member)){
            refreshView();
        }
    }

    @Override
    public void onLoaderRemovedMember(MemberDTO member) {

    }

    @Override
    public void onLoaderUpdatedAll() {
        // A bulk update redraws whenever a member is loaded; the removal callbacks here do
        // nothing.
        if(this.member != null ) {
            refreshView();
        }
    }

    @Override
    public void onLoaderRemovedAll() {

    }

    @Override
    public <T extends FollowingMemberModel> void onFollowingMemberModelUpdate(T iFollowingMemberModel) {
        // The cast assumes each model delivered here is a TrackMemberModel; any other subclass
        // throws ClassCastException.
        TrackMemberModel trackMemberModel = (TrackMemberModel)iFollowingMemberModel;

        if(this.member != null && this.member.isEqualsTo(trackMemberModel.member)){
            refreshView();
        }
    }

    //Global events
    @Override
    public void onEvent(IEvent event) {

        // Events that arrive after destruction has started, or while there is no view, are dropped
        // before the base class sees them.
        if (mIsDestroying || getView() == null){
            return;
        }

        super.onEvent(event);

        if(event.isInstanceOf(NetResponseProcessingCompletedEvent.class)) {
            NetResponseProcessingCompletedEvent netResponseProcessingCompletedEvent = (NetResponseProcessingCompletedEvent) event;

            // Both the result type and the request tag must match; a response to any other request
            // passes through without touching the map or the progress indicator.
            if (netResponseProcessingCompletedEvent.mProcessedResultDTO.isInstanceOf(StaticMapDTO.class)
                    && mStringUtils.areXAndYEqual(netResponseProcessingCompletedEvent.mRequestType, MemberDTO.CLASS_NAME)) {
                StaticMapDTO staticMapDataModel = (StaticMapDTO) netResponseProcessingCompletedEvent.mProcessedResultDTO;
                getView().setStaticMapDataModelAndShow(staticMapDataModel);
                getView().showProgress(false);
            }
        }else if (event.isInstanceOf(FollowListChangedEvent.class)) {
            if(mMobilePlatformFactory.getBuildInfo().isDebugBuild()){
                System.out.println("onFollowListChangedEvent - MemberController");
            }

            // Looks the member up again in the follow model; null means it is no longer followed,
            // so the screen closes instead of redrawing.
            member =  MessengerFactory.getInstance().getFollowTypeModel().getExistingMember(member);

            if(member == null){
                returnToCaller();
            }else {
                refreshView();
            }
        }else if(event.isInstanceOf(InAppNotification.class)){
            InAppNotification inAppNotification = (InAppNotification)event;

            // The notification view also shows how many members are awaiting a response, read
            // fresh from the follow model.
            int awaitingMembers = MessengerFactory.getInstance().getFollowTypeModel().getAwaitingOnReceiveMemberCount();
            getView().showInAppNotificationView(inAppNotification, awaitingMembers);
        }
    }

    private void unsubscribeEvents(){
        mEventBus.unsubscribe(NetResponseProcessingCompletedEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(FailureResponseDTO.CLASS_NAME, this);
        mEventBus.unsubscribe(AuthorizationFailureEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(FollowListChangedEvent.CLASS_NAME, this);
        mEventBus.unsubscribe(InAppNotification.CLASS_NAME, this);
    }

    private void removeLoaderListener(){
        MessengerFactory.getInstance().getFollowingMemberModelLoader().removeFollowingMemberModelLoaderChangeListener(this);
    }

    /**
     * Bus subscriptions end here; in this class only onDependenciesResolved makes them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        unsubscribeEvents();
    }

    @Override
    public void onBackPressed() {
        // Without a view nothing happens, not even the base back handling.
        if(getView() == null ){
            return;
        }

        removeLoaderListener();
        returnToCaller();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        removeLoaderListener();
        unsubscribeEvents();
        super.onDestroy();
    }

}
