/*
 * Binds one member record onto a quick-info view in three passes: the "My location" section for
 * the user's own sharing with that member, the section for the member's location, and a block pass
 * that can override both. Each pass asks the shared messenger models about invite, subscription
 * and pause state, then sets a status message, a state icon and an action button list, with an
 * invite or request layout when no check matches. When the user can view the member's location,
 * updateLocationInfo fetches the tracked location and shows its address right away or through
 * LoadGeoAddressJob. mCurrentLocation keeps the last fetched location until onDestroy clears it.
 */
package com.velrodor.falcontrack.viewmodel;

import com.velrodor.falcontrack.sync.dtos.FTMemberStateDTO;
import com.tortalia.core.IDateTimeUtils;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.datatype.ICalendar;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.job.AsyncJob;
import com.tortalia.mobile.job.JobManager;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.falcontrack.domain.subscriptions.ClientModel;
import com.velrodor.falcontrack.domain.subscriptions.FTUserModel;
import com.velrodor.falcontrack.domain.track.TrackMemberModel;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.util.CalendarResolver;
import com.velrodor.falcontrack.views.IMemberQuickInfoView;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;
import com.velrodor.messenger.util.ImageBinder;
import com.velrodor.messenger.util.SpannableStringUtil;

/**
 * Generic over the view type so subclasses can bind onto views that extend IMemberQuickInfoView
 * while reusing this state logic.
 */
public class MemberQuickInfoViewDataBinder<V extends IMemberQuickInfoView>
        extends DataBinder<V> {

    /**
     * Millisecond units built by chained multiplication; getTimeLabel divides by DAY_IN_MILLIS for
     * whole-day counts and passes DAY, WEEK or YEAR as the resolution of relative labels.
     */
    public final static long SECOND_IN_MILLIS = 1000;
    public final static long MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60;
    public final static long HOUR_IN_MILLIS = MINUTE_IN_MILLIS * 60;
    public final static long DAY_IN_MILLIS = HOUR_IN_MILLIS * 24;
    public final static long WEEK_IN_MILLIS = DAY_IN_MILLIS * 7;
    public final static long YEAR_IN_MILLIS = DAY_IN_MILLIS * 364;
    /**
     * Passed unchanged as the flags argument of every resolution-based getRelativeTimeSpanString
     * call in getTimeLabel.
     */
    public final static int FORMAT_ABBREV_RELATIVE = 0x00040000;

    /**
     * Set by updateLocationInfo from the tracked member model, read again when the address is
     * shown, and nulled in onDestroy.
     */
    protected LocationDTO mCurrentLocation;

    public MemberQuickInfoViewDataBinder(V mvpView) {
        super(mvpView);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onBind(Object... objects) {
        // Only the first argument is used and it must be a MemberDTO: an empty array throws
        // ArrayIndexOutOfBoundsException and any other type throws ClassCastException.
        onBindMember((MemberDTO) objects[0]);
        return false;
    }

    /**
     * Work is done in a fixed order. Each section first resets its icons and buttons, then runs
     * its state checks, then falls back to a default. The block pass runs last, so its button
     * lists and red icons replace whatever the two earlier sections set.
     */
    protected void onBindMember(MemberDTO memberDTO) {
        // Attaches the DTO itself to the view, so later handlers can read which member this view
        // shows.
        this.getView().addTag(memberDTO);
        ImageBinder.bind(memberDTO.member_image_attachment, getView());
        String nameToBind;
        // The shown name is the first space-separated token of the display name, so "Ana Lopez"
        // becomes "Ana". A null or empty display name falls back to the mobile number, which is
        // then used in every status string below.
        if (mStringUtils.isNullOrEmpty(memberDTO.member_display_name)) {
            nameToBind = memberDTO.member_mobile;
        } else {
            IGenericList<String> names = mStringUtils.splitXWithY(memberDTO.member_display_name, " ");
            nameToBind = names.get(0);
        }
        this.getView().setMemberName(nameToBind);
        // An empty or missing status message is replaced by a fixed default text.
        if (mStringUtils.isNullOrEmpty(memberDTO.member_status_message)) {
            this.getView().setMemberStatus("Hey I'm using FalconTrack");
        } else {
            this.getView().setMemberStatus(memberDTO.member_status_message);
        }
        // Tracks whether any state check in the current section set the status, icon and buttons;
        // it is reset at the start of the following section.
        boolean isHandled = false;
        // Status icons and the chat button start hidden for every bind; showStatusIcons is called
        // only when the member is in the follower topics.
        this.getView().hideStatusIcons();
        this.getView().hideChatButton();
        this.getView().setFollowerHeaderLabel("My location");
        // TOPIC_TYPE_FOLLOWERS is used for every state check in this follower ("My location")
        // section. The following section below uses TOPIC_TYPE_FOLLOWING for the same checks.
        if (MessengerFactory.getInstance().getMemberModel().isAwaitingOnSent(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS)) {
            ISpannableStringBuilder statusBuilder = SpannableStringUtil.getNewSpannableStringBuilder(
                    "Your location sharing invite sent");
            this.getView().setFollowerStatusMessage(statusBuilder, R.drawable.ic_info_outline_black_18dp);
            this.getView().setFollowerStateIcon(R.drawable.ic_call_made_black_24dp,
                    0, "#454545", false);
            this.getView().setFollowerButtonList(LocationShareActionModel.getMyLocationResendCancelActions());
            isHandled = true;
        }
        // Not an else branch: if both awaiting checks held, this received-request layout would
        // overwrite the sent-invite layout set just above.
        if (MessengerFactory.getInstance().getMemberModel().isAwaitingOnReceive(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS)) {
            ISpannableStringBuilder statusBuilder = SpannableStringUtil.getNewSpannableStringBuilder(nameToBind +
                    " requested your location");
            this.getView().setFollowerStatusMessage(statusBuilder, R.drawable.ic_info_outline_black_18dp);
            // Same arrow drawable as the sent case, rotated by 180 to show the request going the
            // other way.
            this.getView().setFollowerStateIcon(R.drawable.ic_call_made_black_24dp, 180,
                    "#454545", false);
            this.getView().setFollowerButtonList(LocationShareActionModel.getMyLocationAcceptRejectActions());
            isHandled = true;
        }
        // Reached only when no invite is pending in either direction; membership in the follower
        // topics decides between the paused, sharing and invite layouts.
        if (!isHandled) {
            boolean myLocationInFollowerTopic = MessengerFactory.getInstance().getFollowTypeModel()
                    .isInFollowerTopics(memberDTO);
            if (myLocationInFollowerTopic) {
                if (MessengerFactory.getInstance()
                        .getMemberModel().isMemberUnsubscribed(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS)) {
                    this.getView().setFollowerStateIcon(R.drawable.ic_pause_black_18dp, 0,
                            "#454545", false);
                    // Both branches show a pause icon; this check picks the text and buttons,
                    // restricted by the user versus paused by the member.
                    if (MessengerFactory.getInstance().getMemberModel().isUserUnsubscribedMember
                            (memberDTO)) {
                        ISpannableStringBuilder statusBuilder = SpannableStringUtil
                                .getNewSpannableStringBuilder
                                        ("You've restricted " + nameToBind);
                        this.getView().setFollowerStatusMessage(statusBuilder, R.drawable
                                .ic_info_outline_black_18dp);
                        this.getView().setFollowerButtonList(LocationShareActionModel
                                .getMyLocationPausedActions());
                    } else {
                        ISpannableStringBuilder statusBuilder = SpannableStringUtil
                                .getNewSpannableStringBuilder
                                        (nameToBind + " paused your location updates");
                        this.getView().setFollowerStatusMessage(statusBuilder, R.drawable
                                .ic_info_outline_black_18dp);
                        this.getView().setFollowerButtonList(LocationShareActionModel
                                .getMyLocationPausedRemoveActions());
                    }
                } else {
                    // Active sharing: the eye icon turns teal only when the member's state list
                    // holds a viewing-started entry.
                    updateFollowerVisibilityIcon(memberDTO.member_state_list);
                    ISpannableStringBuilder statusBuilder = SpannableStringUtil
                            .getNewSpannableStringBuilder(nameToBind + " can see your location" +
                                    ".");
                    this.getView().setFollowerStatusMessage(statusBuilder, R.drawable
                            .ic_info_outline_black_18dp);
                    // Members who can always view get the sharing-only action set instead of the
                    // full sharing set.
                    if (ClientModel.getInstance().canMemberAlwaysView(memberDTO.member_uuid)) {
                        this.getView().setFollowerButtonList(LocationShareActionModel
                                .getMyLocationSharingOnlyActions());
                    } else {
                        this.getView().setFollowerButtonList(LocationShareActionModel
                                .getMyLocationSharingActions());
                    }
                }
                this.getView().showStatusIcons();
                isHandled = true;
            }
        }
        // Fallback when no follower state applies: invite the member to see the user's location
        // with a plus icon.
        if (!isHandled) {
            ISpannableStringBuilder statusBuilder = SpannableStringUtil
                    .getNewSpannableStringBuilder("Share your location");
            this.getView().setFollowerStatusMessage(statusBuilder, R.drawable
                    .ic_info_outline_black_18dp);
            this.getView().setFollowerStateIcon(R.drawable.ic_add_black_24dp,
                    0, "#454545", false);
            this.getView().setFollowerButtonList(LocationShareActionModel.getMyLocationInviteActions());
        }
        /**
         *  *******************   Following Member *********************
         */

        this.getView().setFollowingHeaderLabel(nameToBind + "'s location");
        // The navigate icon, map label and, a few lines below, the check-in icon are hidden first
        // so that only the branch that shows the member's location turns them back on.
        this.getView().hideNavigateToIcon();
        this.getView().hideViewOnMapLabel();
        isHandled = false;
        // Mirrors the follower section with TOPIC_TYPE_FOLLOWING. Unlike the follower calls, the
        // following status calls pass a null middle argument, the slot where echoLoadGeoAddress
        // passes a time label.
        if (MessengerFactory.getInstance().getMemberModel().isAwaitingOnSent(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING)) {
            ISpannableStringBuilder statusBuilder = SpannableStringUtil.getNewSpannableStringBuilder
                    ("Request sent for " + nameToBind + "'s location");
            this.getView().setFollowingStatusMessage(statusBuilder, null, R.drawable
                    .ic_info_outline_black_18dp);
            this.getView().setFollowingStateIcon(R.drawable.ic_call_made_black_24dp, 0, "#454545",
                    false);
            this.getView().setFollowingButtonList(LocationShareActionModel
                    .getMemberLocationRequestedActions());
            isHandled = true;
        }
        // As in the follower section, this check is independent of the previous one, so when both
        // hold its layout wins.
        if (MessengerFactory.getInstance().getMemberModel().isAwaitingOnReceive(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING)) {
            this.getView().setFollowingStateIcon(R.drawable.ic_call_made_black_24dp, 180,
                    "#454545", false);
            ISpannableStringBuilder statusBuilder = SpannableStringUtil.getNewSpannableStringBuilder
                    (nameToBind + " is sharing location");
            this.getView().setFollowingStatusMessage(statusBuilder, null, R.drawable
                    .ic_info_outline_black_18dp);
            this.getView().setFollowingButtonList(LocationShareActionModel
                    .getMemberLocationAcceptRejectActions());
            isHandled = true;
        }
        this.getView().hideCheckinIcon();
        if (!isHandled) {
            boolean memberLocationInFollowingTopic = MessengerFactory.getInstance()
                    .getFollowTypeModel().isInFollowingTopics(memberDTO);
            if (memberLocationInFollowingTopic) {
                if (MessengerFactory.getInstance()
                        .getMemberModel().isMemberUnsubscribed(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING)) {
                    this.getView().setFollowingStateIcon(R.drawable.ic_pause_black_18dp, 0,
                            "#454545", false);
                    // Distinguishes the user pausing this member's updates from the member's
                    // location being unavailable, which also offers a remove action.
                    if (MessengerFactory.getInstance().getMemberModel().isUserUnsubscribedMember
                            (memberDTO)) {
                        ISpannableStringBuilder statusBuilder = SpannableStringUtil
                                .getNewSpannableStringBuilder
                                        ("You paused " + nameToBind + "'s location updates");
                        this.getView().setFollowingStatusMessage(statusBuilder, null, R.drawable
                                .ic_info_outline_black_18dp);
                        this.getView().setFollowingButtonList(LocationShareActionModel
                                .getMemberLocationPausedActions());
                    } else {
                        ISpannableStringBuilder statusBuilder = SpannableStringUtil
                                .getNewSpannableStringBuilder
                                        (nameToBind + "'s location not accessible");
                        this.getView().setFollowingStatusMessage(statusBuilder, null, R.drawable
                                .ic_info_outline_black_18dp);
                        this.getView().setFollowingButtonList(LocationShareActionModel
                                .getMemberLocationPausedRemoveActions());
                    }
                } else {
                    updateFollowingVisibilityIcon(memberDTO.member_state_list);
                    if (MessengerFactory.getInstance().getMemberModel().isAwaitingOnSent(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING)) {
                        ISpannableStringBuilder statusBuilder = SpannableStringUtil
                                .getNewSpannableStringBuilder
                                        ("Waiting for " + nameToBind + "'s private topic");
                        this.getView().setFollowingStatusMessage(statusBuilder, null, R.drawable
                                .ic_info_outline_black_18dp);
                    } else {
                        // This text is only a placeholder: updateLocationInfo may replace it with
                        // the member's address and time through echoLoadGeoAddress.
                        ISpannableStringBuilder statusBuilder = SpannableStringUtil
                                .getNewSpannableStringBuilder("You can view " + nameToBind + "'s " +
                                        "location");
                        this.getView().setFollowingStatusMessage(statusBuilder, null, R.drawable
                                .ic_info_outline_black_18dp);
                        updateLocationInfo(memberDTO);
                    }
                    // Members who can always share get the sharing-only action set instead of the
                    // full sharing set.
                    if (ClientModel.getInstance().canMemberAlwaysShare(memberDTO.member_uuid)) {
                        this.getView().setFollowingButtonList(LocationShareActionModel
                                .getMemberLocationSharingOnlyActions());
                    } else {
                        this.getView().setFollowingButtonList(LocationShareActionModel
                                .getMemberLocationSharingActions());
                    }
                }
                this.getView().showCheckinIcon();
                isHandled = true;
            }
        }
        // Fallback when no following state applies: offer to request the member's location.
        if (!isHandled) {
            ISpannableStringBuilder statusBuilder = SpannableStringUtil
                    .getNewSpannableStringBuilder("Request " + nameToBind + "'s location");
            this.getView().setFollowingStatusMessage(statusBuilder, null, R.drawable
                    .ic_info_outline_black_18dp);
            this.getView().setFollowingStateIcon(R.drawable.ic_add_black_24dp, 0, "#454545",
                    false);
            this.getView().setFollowingButtonList(LocationShareActionModel.getMemberLocationRequestActions());
        }


        /**
         *  *******************   Block Member *********************
         */

        if (ClientModel.getInstance().canMemberAlwaysView(memberDTO.member_uuid)) {
            // Members who can always view skip block handling entirely; returning here leaves both
            // sections as set above and hides the block button.
            this.getView().hideBlockButton();
            return;
        }
        MemberStateDTO memberBlockedRecord = MessengerFactory.getInstance().getMemberModel()
                .getMemberBlockedRecord(memberDTO);
        // Grey is the default colour; it turns red only when the user is the one who blocked.
        this.getView().setBlockButtonColor("#757575");
        // A block record overrides both sections: both button lists become remove-only actions,
        // whatever state was bound before.
        if (memberBlockedRecord != null) {
            this.getView().setFollowerButtonList(LocationShareActionModel.getMyLocationRemoveActions());
            this.getView().setFollowingButtonList(LocationShareActionModel
                    .getMemberLocationRemoveActions());
            // Compares the record's from_uuid with the signed-in user's uuid to tell who blocked
            // whom. The cast assumes the user model is an FTUserModel.
            if (mStringUtils.areXAndYEqual(memberBlockedRecord.from_uuid, ((FTUserModel)
                    MessengerFactory.getInstance().getUserModel()).getUser().user_uuid)) {
                // The same status text and red block icon are applied to both sections.
                ISpannableStringBuilder statusBuilder = SpannableStringUtil
                        .getNewSpannableStringBuilder("You've blocked " + nameToBind);
                this.getView().setFollowingStatusMessage(statusBuilder, null, R.drawable
                        .ic_info_outline_black_18dp);
                this.getView().setFollowingStateIcon(R.drawable.ic_do_not_disturb_alt_black_24dp,
                        0, "#F44336", false);
                this.getView().setFollowerStatusMessage(statusBuilder, R.drawable
                        .ic_info_outline_black_18dp);
                this.getView().setFollowerStateIcon(R.drawable.ic_do_not_disturb_alt_black_24dp,
                        0, "#F44336", false);
                this.getView().setBlockButtonColor("#F44336");
            } else {
                // Blocked by the member: the user sees only that the location is not accessible,
                // and the block button is hidden because there is nothing for the user to undo.
                ISpannableStringBuilder statusBuilder = SpannableStringUtil
                        .getNewSpannableStringBuilder(nameToBind + "'s location not accessible");
                this.getView().setFollowingStatusMessage(statusBuilder, null, R.drawable
                        .ic_info_outline_black_18dp);
                this.getView().setFollowingStateIcon(R.drawable.ic_do_not_disturb_alt_black_24dp,
                        0, "#F44336", false);
                this.getView().setFollowerStatusMessage(statusBuilder, R.drawable
                        .ic_info_outline_black_18dp);
                this.getView().setFollowerStateIcon(R.drawable.ic_do_not_disturb_alt_black_24dp,
                        0, "#F44336", false);
                this.getView().hideBlockButton();
            }
        }

    }

    /**
     * The icon is teal when any state entry equals STATE_VIEWING_STARTED and grey otherwise. A null or empty list
     * gives grey.
     */
    private void updateFollowerVisibilityIcon(IGenericList<MemberStateDTO> memberSharedList) {
        boolean highlighted = false;
        if (memberSharedList != null) {
            for (MemberStateDTO memberStateDTO : memberSharedList) {
                if (memberStateDTO.member_state == FTMemberStateDTO.STATE_VIEWING_STARTED) {
                    highlighted = true;
                    // One matching entry is enough, so the loop stops at the first.
                    break;
                }
            }
        }
        if (highlighted) {
            this.getView().setFollowerStateIcon(R.drawable.ic_visibility_black_24dp, 0, "#00bfa5", true);
        } else {
            this.getView().setFollowerStateIcon(R.drawable.ic_visibility_black_24dp, 0,
                    "#454545", true);
        }
    }

    /**
     * The icon is teal when any state entry equals STATE_BEAMING_STARTED and grey otherwise. A null or empty list
     * gives grey.
     */
    private void updateFollowingVisibilityIcon(IGenericList<MemberStateDTO> memberSharedList) {
        boolean visible = false;
        if (memberSharedList != null) {
            for (MemberStateDTO memberStateDTO : memberSharedList) {
                if (memberStateDTO.member_state == FTMemberStateDTO.STATE_BEAMING_STARTED) {
                    visible = true;
                    // One matching entry is enough, so the loop stops at the first.
                    break;
                }
            }
        }
        if (visible) {
            this.getView().setFollowingStateIcon(R.drawable.ic_satellite_black_24dp, 0,
                    "#00bfa5", true);
        } else {
            this.getView().setFollowingStateIcon(R.drawable.ic_satellite_black_24dp, 0, "#454545",
                    true);
        }
    }

    /**
     * Outcomes: no tracked model hides the map label only, because the navigate icon is already
     * hidden at bind time. A model with no location also hides the navigate icon. With a location,
     * both are shown and the address is shown now or loaded.
     */
    protected void updateLocationInfo(MemberDTO memberDTO) {
        TrackMemberModel trackMemberModel = (TrackMemberModel) MessengerFactory.getInstance()
                .getFollowingMemberModelLoader().getFollowingMemberModel(memberDTO);
        if (trackMemberModel != null) {
            mCurrentLocation = trackMemberModel.getCurrentLocation();
            if (mCurrentLocation != null) {
                // A null or empty address is loaded through an async job; a stored address is
                // shown right away with no job.
                if (this.mCurrentLocation.geoAddress == null || this.mCurrentLocation.geoAddress
                        .length() == 0) {
                    JobManager.getJobHandler().doJob(new LoadGeoAddressJob(mCurrentLocation));
                } else {
                    echoLoadGeoAddress(mCurrentLocation);
                }
                this.getView().showNavigateToIcon();
                this.getView().showViewOnMapLabel();
                return;
            }
            this.getView().hideNavigateToIcon();
        }
        this.getView().hideViewOnMapLabel();
    }

    /**
     * Replaces the following status with the location's address plus its time as a 12-hour clock
     * label, so 14:05 gives "2:05 PM", and switches the leading icon to a place marker.
     */
    public void echoLoadGeoAddress(LocationDTO locationDTO){
        String locationTimeLabel = CalendarResolver.getInstance().newCalendar
                (locationDTO.locationTime).getDateTimeLabel("h:mm a");
        ISpannableStringBuilder statusBuilder = SpannableStringUtil
                .getNewSpannableStringBuilder(locationDTO.geoAddress);
        this.getView().setFollowingStatusMessage(statusBuilder, locationTimeLabel, R.drawable
                .ic_place_black_18dp);
    }

    /**
     * Holds the same LocationDTO that updateLocationInfo stored; finish reads location.geoAddress
     * from that object, so it shows whatever address is on it after execute.
     */
    private final class LoadGeoAddressJob
            extends AsyncJob {
        private LocationDTO location;

        private LoadGeoAddressJob(LocationDTO location) {
            super();
            this.location = location;
        }

        @Override
        public final void execute() {
            // Delegates the address lookup to the view, which receives the location object.
            getView().loadGeoAddress(location);
        }

        @Override
        public final void finish() {
            // Shows the address through the same method used when an address is already stored.
            echoLoadGeoAddress(location);
        }

    }

    /**
     * Same calendar day, decided by comparing "dd MMM yyyy" labels of now and the given time,
     * gives a 24-hour "HH:mm" label, for example "09:30". Otherwise the whole-day difference,
     * truncated by division, picks the resolution of a relative label.
     */
    protected String getTimeLabel(long longTime) {
        String locationTimeLabel;
        String timeLabel = CalendarResolver.getInstance().newCalendar().getDateTimeLabel
                ("dd MMM yyyy");
        String myTimelabel = CalendarResolver.getInstance().newCalendar(longTime).getDateTimeLabel
                ("dd MMM yyyy");
        if (!mStringUtils.areXAndYEqual(myTimelabel, timeLabel)) {
            ICalendar cNow = CalendarResolver.getInstance().newCalendar();
            ICalendar cOld = CalendarResolver.getInstance().newCalendar(longTime);

            // Integer division truncates, so 36 hours gives 1 day. A timestamp in the future gives
            // a negative count, which takes the under-7 branch.
            long numberOfDay = (cNow.getDateTimeMillis() - cOld.getDateTimeMillis()) / DAY_IN_MILLIS;
            IDateTimeUtils dateTimeUtils= MobilePlatformFactoryLocator.getMobilePlatformFactory().getDateTimeUtils();
            // Branch by day count: 3 days uses day resolution; 10 days within the same calendar
            // month uses week resolution; 400 days uses year resolution; 40 days falls through to
            // the two-argument overload.
            if ( numberOfDay < 7) {
                locationTimeLabel = dateTimeUtils.getRelativeTimeSpanString(cOld.getDateTimeMillis(), cNow.getDateTimeMillis(), DAY_IN_MILLIS, FORMAT_ABBREV_RELATIVE);
            } else if (cOld.getMonth() == cNow.getMonth() && numberOfDay < 31) {
                locationTimeLabel = dateTimeUtils.getRelativeTimeSpanString(cOld.getDateTimeMillis(), cNow.getDateTimeMillis(), WEEK_IN_MILLIS, FORMAT_ABBREV_RELATIVE);
            } else if(numberOfDay>=365&&!(numberOfDay==366&&cOld.getYear()%4==0)){
                locationTimeLabel = dateTimeUtils.getRelativeTimeSpanString(cOld.getDateTimeMillis(), cNow.getDateTimeMillis(), YEAR_IN_MILLIS, FORMAT_ABBREV_RELATIVE);
            }else{
                locationTimeLabel = dateTimeUtils.getRelativeTimeSpanString(cOld.getDateTimeMillis(),false);
            }

        } else {
            // A fresh calendar set to the given millis, formatted on a 24-hour clock.
            ICalendar calendar = CalendarResolver.getInstance().newCalendar();
            calendar.setDateTimeMillis(longTime);
            locationTimeLabel = calendar.getDateTimeLabel("HH:mm");
        }
        return locationTimeLabel;
    }

    @Override
    public void onDestroy() {
        // Drops the location reference before the base class tears down; nothing here stops a
        // running LoadGeoAddressJob.
        mCurrentLocation = null;
        super.onDestroy();
    }
}
