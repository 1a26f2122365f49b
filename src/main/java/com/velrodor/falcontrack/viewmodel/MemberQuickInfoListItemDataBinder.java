/*
 * Binds a MemberDTO to a member list item view. After the base binder runs, it expands or
 * collapses the item and picks one status label from an ordered chain of follow-state checks. It
 * then sets a follower-side icon and a following-side icon. The member model and the follow-type
 * model are fetched from the MessengerFactory singleton on every call, and the last location is
 * read from the inherited mCurrentLocation only after super.onBindMember returns.
 */
package com.velrodor.falcontrack.viewmodel;

import com.velrodor.falcontrack.sync.dtos.FTMemberStateDTO;
import com.tortalia.core.collection.IGenericList;
import com.velrodor.falcontrack.domain.subscriptions.FTMemberModel;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.views.IMoreMemberListItemBindView;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.LocationDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;

public class MemberQuickInfoListItemDataBinder extends MemberQuickInfoViewDataBinder<IMoreMemberListItemBindView> {

    public MemberQuickInfoListItemDataBinder(IMoreMemberListItemBindView iMoreMemberListItemBindView) {
        super(iMoreMemberListItemBindView);
    }

    @Override
    public boolean onBind(Object... dataItems) {
        // Only the first data item is used and is cast to MemberDTO, so an empty array or a
        // different type fails here; the method always returns false.
        MemberDTO memberDTO = (MemberDTO) dataItems[0];
        this.onBindMember(memberDTO);
        return false;
    }

    @Override
    protected void onBindMember(MemberDTO memberDTO) {
        super.onBindMember(memberDTO);
        // The view's expanded state follows the DTO flag on every bind, so a recycled view never
        // keeps the previous member's state.
        if (!memberDTO.isExpanded) {
            this.getView().collapseListItem();
        } else {
            this.getView().expandListItem();
        }
        // TOPIC_TYPE_FOLLOWING drives the following-side icon, TOPIC_TYPE_FOLLOWERS the follower-side icon
        FTMemberModel memberModel = getFtMemberModel();
        LocationDTO lastUpdateLocation = this.mCurrentLocation;
        // The first matching branch wins, so a pending sent request outranks everything below. For
        // example, a member awaiting a send on FOLLOWERS and a receive on FOLLOWING shows
        // "Requests\nSent", not "Action\nRequired".
        if (memberModel.isAwaitingOnSent(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING) || memberModel.isAwaitingOnSent(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS)) {
            this.getView().setAndShowActionRequiredLabel("Requests\nSent", "#999999", 0);
        } else if (memberModel.isAwaitingOnReceive(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING) || memberModel.isAwaitingOnReceive(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS)) {
            this.getView().setAndShowActionRequiredLabel("Action\nRequired", "#454545", 1);
        } else if (!MessengerFactory.getInstance().getFollowTypeModel().isInFollowerTopics(memberDTO)) {
            // Only reached when the member is not in follower topics; the last location is added
            // only if a location exists, the member is not beaming and TOPIC_TYPE_FOLLOWING is active.
            if (!memberModel.isMemberBeaming(memberDTO) && lastUpdateLocation != null && memberModel.isMemberActive(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING)) {
                String label = this.getTimeLabel(lastUpdateLocation.locationTime);
                this.getView().setAndShowActionRequiredLabel("LAST LOCATION " + label + "\nSHARE YOUR LOCATION", "#999999", 0);
            } else {
                this.getView().setAndShowActionRequiredLabel("SHARE\nYOUR LOCATION", "#999999", 0);
            }
        } else if (!MessengerFactory.getInstance().getFollowTypeModel().isInFollowingTopics(memberDTO)) {
            // Reached only when the member is in follower topics but not in following topics.
            this.getView().setAndShowActionRequiredLabel("REQUEST\nLOCATION", "#999999", 0);
        } else if (memberModel.isMemberUnsubscribed(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING)) {
            // From here on the member is in both follower and following topics, so only
            // subscription, beaming and location decide the label.
            this.getView().setAndShowActionRequiredLabel("PAUSED\nUPDATES", "#999999", 0);
        } else if (memberModel.isMemberUnsubscribed(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS)) {
            this.getView().setAndShowActionRequiredLabel("PAUSED\nVIEWING", "#999999", 1);
        } else if (memberModel.isMemberBeaming(memberDTO)) {
            this.getView().setAndShowActionRequiredLabel("LIVE", "#00A68B", 1);
        } else if (lastUpdateLocation != null) {
            // Used only when the member is not beaming, is not unsubscribed on either topic, and a
            // location exists; if there is no location the label is hidden.
            String label = this.getTimeLabel(lastUpdateLocation.locationTime);
            this.getView().setAndShowActionRequiredLabel("LAST LOCATION\n" + label, "#999999", 0);
        } else {
            this.getView().hideActionRequiredLabel();
        }
        // Expanded items never show the label; the chain above still runs and sets it, and this
        // call hides it afterwards.
        if (memberDTO.isExpanded) {
            this.getView().hideActionRequiredLabel();
        }
        // Tracks whether the follower icon has been chosen. The two awaiting checks are
        // independent, so if both are true the later call wins and the rotated (180) arrow is what
        // remains.
        boolean switchModeSet = false;
        if (getFtMemberModel().isAwaitingOnSent(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS)) {
            this.getView().setFollowerStateMoreIcon(R.drawable.ic_call_made_black_24dp, 0, "#454545");
            switchModeSet = true;
        }
        if (getFtMemberModel().isAwaitingOnReceive(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS)) {
            this.getView().setFollowerStateMoreIcon(R.drawable.ic_call_made_black_24dp, 180, "#454545");
            switchModeSet = true;
        }
        // Topic membership is considered only when no follower request is pending; an unsubscribed
        // follower gets the pause icon, otherwise the viewing state decides.
        if (!switchModeSet && MessengerFactory.getInstance().getFollowTypeModel().isInFollowerTopics(memberDTO)) {
            if (getFtMemberModel().isMemberUnsubscribed(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS)) {
                this.getView().setFollowerStateMoreIcon(R.drawable.ic_pause_black_18dp, 0, "#454545");
            } else {
                this.setVisibilityStateIcon(memberDTO.member_state_list);
            }
            switchModeSet = true;
        }
        // A member with no pending request and no follower-topic membership gets the add icon.
        if (!switchModeSet) {
            this.getView().setFollowerStateMoreIcon(R.drawable.ic_add_black_24dp, 0, "#454545");
        }
        // Reset so the following side is decided from scratch with the same rules, using the
        // following topic and the satellite icon.
        switchModeSet = false;
        if (getFtMemberModel().isAwaitingOnSent(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING)) {
            this.getView().setFollowingStateMoreIcon(R.drawable.ic_call_made_black_24dp, 0, "#454545");
            switchModeSet = true;
        }
        if (getFtMemberModel().isAwaitingOnReceive(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING)) {
            this.getView().setFollowingStateMoreIcon(R.drawable.ic_call_made_black_24dp, 180, "#454545");
            switchModeSet = true;
        }
        if (!switchModeSet && MessengerFactory.getInstance().getFollowTypeModel().isInFollowingTopics(memberDTO)) {
            if (getFtMemberModel().isMemberUnsubscribed(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING)) {
                this.getView().setFollowingStateMoreIcon(R.drawable.ic_pause_black_18dp, 0, "#454545");
            } else {
                this.setSatelliteStateIcon(memberDTO.member_state_list);
            }
            switchModeSet = true;
        }
        if (!switchModeSet) {
            this.getView().setFollowingStateMoreIcon(R.drawable.ic_add_black_24dp, 0, "#454545");
        }
        // Applied last so that, for a blocked member, the red icon replaces whatever either side
        // chose above.
        if (getFtMemberModel().isMemberBlocked(memberDTO)) {
            this.getView().setFollowerStateMoreIcon(R.drawable.ic_do_not_disturb_alt_black_24dp, 0, "#F44336");
            this.getView().setFollowingStateMoreIcon(R.drawable.ic_do_not_disturb_alt_black_24dp, 0, "#F44336");
        }
    }

    /**
     * Stops at the first STATE_BEAMING_STARTED entry. The satellite drawable is always set; only
     * its colour changes, and a null or empty list gives the grey one.
     */
    private void setSatelliteStateIcon(IGenericList<MemberStateDTO> memberStateList) {
        boolean iconSet = false;
        if (memberStateList != null) {
            // STATE_BEAMING_STARTED highlights the satellite icon
            for (MemberStateDTO mstate : memberStateList) {
                if (mstate.member_state == FTMemberStateDTO.STATE_BEAMING_STARTED) {
                    iconSet = true;
                    break;
                }
            }
        }
        if (iconSet) {
            this.getView().setFollowingStateMoreIcon(R.drawable.ic_satellite_black_24dp, 0, "#00bfa5");
        } else {
            this.getView().setFollowingStateMoreIcon(R.drawable.ic_satellite_black_24dp, 0, "#cccccc");
        }
    }

    /**
     * Mirrors setSatelliteStateIcon for the follower side, matching STATE_VIEWING_STARTED. Its
     * inactive grey (#dfdfdf) differs from the satellite's (#cccccc).
     */
    private void setVisibilityStateIcon(IGenericList<MemberStateDTO> memberStateList) {
        boolean iconSet = false;
        if (memberStateList != null) {
            // STATE_VIEWING_STARTED highlights the visibility icon
            for (MemberStateDTO mstate : memberStateList) {
                if (mstate.member_state == FTMemberStateDTO.STATE_VIEWING_STARTED) {
                    iconSet = true;
                    break;
                }
            }
        }
        if (iconSet) {
            this.getView().setFollowerStateMoreIcon(R.drawable.ic_visibility_black_24dp, 0, "#00bfa5");
        } else {
            this.getView().setFollowerStateMoreIcon(R.drawable.ic_visibility_black_24dp, 0, "#dfdfdf");
        }
    }

    /**
     * Casts the factory's member model, so a model of another type throws ClassCastException at
     * the first use in onBindMember.
     */
    private static FTMemberModel getFtMemberModel() {
        return (FTMemberModel) MessengerFactory.getInstance().getMemberModel();
    }
}
