/*
 * Base presenter for the member quick-info actions. Each click handler turns a
 * LocationShareActionModel action code into calls on the user subscription manager, the
 * follow-type model or the following-member loader, then reports back through one of three
 * endings. onMemberEventComplete and onMemberRemoved are left to subclasses.
 * onMemberEventCompleteDoRefresh refreshes the bound item views. refreshOrRemoveMember chooses
 * between removal and refresh by whether the follow-type model still holds the member. The models
 * are looked up from the MessengerFactory singleton on every call instead of being held in fields,
 * and the connectivity watchdog callbacks do nothing.
 */
package com.velrodor.falcontrack.controllers;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.Presenter;
import com.velrodor.falcontrack.domain.subscriptions.ClientModel;
import com.velrodor.falcontrack.domain.subscriptions.FTMemberModel;
import com.velrodor.falcontrack.domain.subscriptions.FTUserSubscriptionManager;
import com.velrodor.falcontrack.domain.track.TrackMemberModel;
import com.velrodor.falcontrack.util.BinderUtil;
import com.velrodor.falcontrack.viewmodel.LocationShareActionModel;
import com.velrodor.falcontrack.views.IMemberEventCallbackView;
import com.velrodor.falcontrack.views.IMemberQuickInfoView;
import com.velrodor.messenger.domain.ActiveSessionManager;
import com.velrodor.messenger.domain.IConnectivityWatchDog;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.FollowTypeModel;
import com.velrodor.messenger.domain.subscriptions.FollowingMemberModelLoader;
import com.velrodor.messenger.domain.subscriptions.MemberModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

/**
 * <p>Handles the member quick-info events and forwards the results to the view.</p>
 *
 */
public abstract class AbstractMemberEventController<V extends IMemberEventCallbackView>
        extends Presenter<V> implements IConnectivityWatchDog {

    /**
     * Package-private, so subclasses must live in this package.
     */
    AbstractMemberEventController(V view) {
        super(view);
    }

    protected FTMemberModel getMemberModel() {
        // Cast to the app's subclass, so a factory holding any other member model makes this throw
        // ClassCastException; the subscription manager getter relies on the same kind of cast.
        return (FTMemberModel)MessengerFactory.getInstance().getMemberModel();
    }

    protected FollowTypeModel getFollowTypeModel() {
        return MessengerFactory.getInstance().getFollowTypeModel();
    }

    protected ChannelModel getChannelModel() {
        return MessengerFactory.getInstance().getChannelModel();
    }

    protected FTUserSubscriptionManager getUserSubscriptionManager() {
        return (FTUserSubscriptionManager)MessengerFactory.getInstance().getUserSubscriptionManager();
    }

    protected FollowingMemberModelLoader<TrackMemberModel> getFollowingMemberModelLoader() {
        return MessengerFactory.getInstance().getFollowingMemberModelLoader();
    }

    /**
     * The connectivity banner callbacks are empty here and can be overridden by subclasses.
     */
    @Override public void showConnectivityBannerView(String topicName, String errmsg, boolean showErrMsgTitle) {}

    @Override public void hideConnectivityBannerView() {}

    @Override public void onConnectedHandleAppSpecificStates() {

    }

    public void onMemberQuickInfoInfoIconClick(MemberDTO memberDTO) {
        // Debug builds log each click to standard output, and other builds skip the print.
        if (mMobilePlatformFactory.getBuildInfo().isDebugBuild())
            System.out.println("MemberDebug: onMemberQuickInfoInfoIconClick");
        this.getView().showMemberView(memberDTO);
    }

    public void onMemberQuickInfoChatIconClick(MemberDTO memberDTO) {
        if (mMobilePlatformFactory.getBuildInfo().isDebugBuild())
            System.out.println("MemberDebug: onMemberQuickInfoChatIconClick");
        // The member's chat topic becomes the current session topic before showMessengerView, so
        // it is already set when the view is shown.
        TopicDTO chatTopicDTO = getChannelModel().getMemberChatTopic(memberDTO);
        ActiveSessionManager.getInstance().getCurrentContext().withTopic(chatTopicDTO);
        this.getView().showMessengerView();
    }

    public void onMemberQuickInfoDeleteIconClick(MemberDTO memberDTO, int actionType) {
        // Cancel and reject codes reuse the button handlers with the same code, while the two
        // remove codes act directly.
        switch(actionType) {
            case LocationShareActionModel.ACTION_MY_LOCATION_CANCEL:
                this.onMemberQuickInfoCancelButtonClick(memberDTO, LocationShareActionModel.ACTION_MY_LOCATION_CANCEL);
                break;
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_CANCEL:
                this.onMemberQuickInfoCancelButtonClick(memberDTO, LocationShareActionModel.ACTION_MEMBER_LOCATION_CANCEL);
                break;
            case LocationShareActionModel.ACTION_MY_LOCATION_REMOVE:
                getUserSubscriptionManager().removeMember(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS);
                break;
            case LocationShareActionModel.ACTION_MY_LOCATION_REJECT:
                this.onMemberQuickInfoRejectButtonClick(memberDTO, LocationShareActionModel.ACTION_MY_LOCATION_REJECT);
                break;
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_REMOVE:
                // MEMBER_LOCATION_REMOVE drops the member from the following loader before removing
                // it from the subscription manager with TOPIC_TYPE_FOLLOWING; MY_LOCATION_REMOVE
                // removes it with TOPIC_TYPE_FOLLOWERS only.
                getFollowingMemberModelLoader().removeMember(memberDTO);
                getUserSubscriptionManager().removeMember(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING);
                break;
            case LocationShareActionModel.ACTION_MEMBER_LOCATION_REJECT:
                this.onMemberQuickInfoRejectButtonClick(memberDTO, LocationShareActionModel.ACTION_MEMBER_LOCATION_REJECT);
                break;
        }
        // Runs after every case, including codes that match none, so the cancel and reject cases
        // end with two callbacks: the handler's own, then this one.
        refreshOrRemoveMember(memberDTO);
    }

    public void onBlockMemberRemoveClick(MemberDTO memberDTO) {
        // Each topic type is checked and removed on its own, so a member in both topics loses both
        // subscriptions.
        if (getFollowTypeModel().isInFollowerTopics(memberDTO)) {
            getUserSubscriptionManager().removeMember(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS);
        }
        if (getFollowTypeModel().isInFollowingTopics(memberDTO)) {
            getUserSubscriptionManager().removeMember(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING);
        }

        // The lookup result is only tested for null; the removal itself uses the passed member's
        // member_mobile.
        MemberDTO memberData = getFollowTypeModel().getExistingMember(memberDTO);
        if (memberData != null) {
            // Removed after the topic removals and before refreshOrRemoveMember looks the member
            // up again, so that lookup sees the updated model.
            getFollowTypeModel().removeMember(memberDTO.member_mobile);
        }
        refreshOrRemoveMember(memberDTO);
    }

    public void onMemberQuickInfoResendButtonClick(int actionId) {
        if (mMobilePlatformFactory.getBuildInfo().isDebugBuild())
            System.out.println("MemberDebug: onMemberQuickInfoResendButtonClick");
    }

    /**
     * MY_LOCATION_CANCEL cancels an invitation and MEMBER_LOCATION_CANCEL a request; any other code
     * changes nothing but still reports completion.
     */
    public void onMemberQuickInfoCancelButtonClick(MemberDTO memberDTO, int actionId) {
        if (actionId == LocationShareActionModel.ACTION_MY_LOCATION_CANCEL)
            getUserSubscriptionManager().canceledInvitation(memberDTO);
        else
        if (actionId == LocationShareActionModel.ACTION_MEMBER_LOCATION_CANCEL)
            getUserSubscriptionManager().canceledRequest(memberDTO);
        onMemberEventComplete(memberDTO);
    }

    /**
     * MY_LOCATION_SHARE_ACCEPT_AND_REQUEST accepts a request and sends a track request back;
     * MEMBER_LOCATION_ACCEPT_AND_SHARE accepts an invitation and sends an invite back. Both are keyed by member_mobile.
     */
    public void onMemberQuickInfoAcceptAndImplicitSendButtonClick(MemberDTO memberDTO, int actionId) {
        if (actionId == LocationShareActionModel.ACTION_MY_LOCATION_SHARE_ACCEPT_AND_REQUEST) {
            getUserSubscriptionManager().acceptedRequest(memberDTO);
            getUserSubscriptionManager().sendTrackRequestTo(memberDTO.member_mobile);
        }
        else
        if (actionId == LocationShareActionModel.ACTION_MEMBER_LOCATION_ACCEPT_AND_SHARE) {
            getUserSubscriptionManager().acceptedInvitation(memberDTO);
            getUserSubscriptionManager().sendTrackInviteTo(memberDTO.member_mobile);
        }
        // Completion is reported for any code, including one that matched neither branch.
        onMemberEventComplete(memberDTO);
    }

    public void onMemberQuickInfoAcceptButtonClick(MemberDTO memberDTO, int actionId) {
        if (actionId == LocationShareActionModel.ACTION_MEMBER_LOCATION_ACCEPT)
            getUserSubscriptionManager().acceptedInvitation(memberDTO);
        else
        if (actionId == LocationShareActionModel.ACTION_MY_LOCATION_ACCEPT)
            getUserSubscriptionManager().acceptedRequest(memberDTO);
        // Awaiting on neither topic type reports completion; awaiting on exactly one refreshes.
        // Awaiting on both triggers neither callback.
        MemberModel memberModel = getMemberModel();
        if (!memberModel.isAwaitingOnReceive(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS)) {
            if (!memberModel.isAwaitingOnReceive(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING)) {
                onMemberEventComplete(memberDTO);
            } else {
                onMemberEventCompleteDoRefresh(memberDTO);
            }
            return;
        }
        if (!memberModel.isAwaitingOnReceive(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING)) {
            if (!memberModel.isAwaitingOnReceive(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS)) {
                onMemberEventComplete(memberDTO);
            } else {
                onMemberEventCompleteDoRefresh(memberDTO);
            }
        }
    }

    /**
     * MEMBER_LOCATION_REJECT reports completion unless still awaiting on followers, and
     * MY_LOCATION_REJECT unless still awaiting on following. Other codes reject nothing and go to
     * refresh or remove.
     */
    public void onMemberQuickInfoRejectButtonClick(MemberDTO memberDTO, int actionId) {
        boolean awaitingDoneAction = false;
        MemberModel memberModel = getMemberModel();
        if (actionId == LocationShareActionModel.ACTION_MEMBER_LOCATION_REJECT) {
            getUserSubscriptionManager().rejectedInvitation(memberDTO);
            awaitingDoneAction = !memberModel.isAwaitingOnReceive(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS);
        } else
            if (actionId == LocationShareActionModel.ACTION_MY_LOCATION_REJECT) {
                getUserSubscriptionManager().rejectedRequest(memberDTO);
                awaitingDoneAction = !memberModel.isAwaitingOnReceive(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING);
            }
        if (awaitingDoneAction) {
            onMemberEventComplete(memberDTO);
        } else {
            refreshOrRemoveMember(memberDTO);
        }
    }

    public void onMemberQuickInfoBlockButtonClick(MemberDTO memberDTO) {
        if (mMobilePlatformFactory.getBuildInfo().isDebugBuild())
            System.out.println("MemberDebug: onMemberQuickInfoBlockButtonClick");
        // Toggles the block: unblocking re-adds a followed member to the following loader, and
        // blocking takes it out, before the subscription manager changes the block state.
        if (getMemberModel().isMemberBlocked(memberDTO)) {
            if (getFollowTypeModel().isInFollowingTopics(memberDTO))
                getFollowingMemberModelLoader().addMember(memberDTO);
            getUserSubscriptionManager().unblockMember(memberDTO);
        }
        else {
            if (getFollowTypeModel().isInFollowingTopics(memberDTO))
                getFollowingMemberModelLoader().removeMember(memberDTO);
            getUserSubscriptionManager().blockMember(memberDTO);
        }
        // Always refreshes, whichever way the toggle went.
        onMemberEventCompleteDoRefresh(memberDTO);
    }

    public void onMemberQuickInfoUnsubscribeClick(MemberDTO memberDTO, int actionId) {
        // MEMBER codes act on the following topic and MY codes on the followers topic; any other
        // code changes nothing but still refreshes.
        if (actionId == LocationShareActionModel.ACTION_MEMBER_LOCATION_UNSUBSCRIBE)
            getUserSubscriptionManager().unsubscribeMember(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING);
        else
        if (actionId == LocationShareActionModel.ACTION_MY_LOCATION_UNSUBSCRIBE)
            getUserSubscriptionManager().unsubscribeMember(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS);
        onMemberEventCompleteDoRefresh(memberDTO);
    }

    public void onMemberQuickInfoSubscribeClick(IMemberQuickInfoView memberQuickInfoView,  MemberDTO memberDTO, int actionId) {
        // The same code-to-topic mapping as unsubscribe; the memberQuickInfoView argument is not
        // read.
        if (actionId == LocationShareActionModel.ACTION_MEMBER_LOCATION_SUBSCRIBE)
            getUserSubscriptionManager().subscribeMember(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWING);
        else
        if (actionId == LocationShareActionModel.ACTION_MY_LOCATION_SUBSCRIBE)
            getUserSubscriptionManager().subscribeMember(memberDTO, ChannelModel.TOPIC_TYPE_FOLLOWERS);
        onMemberEventCompleteDoRefresh(memberDTO);
    }

    public void onResolveMemberLocationSingleActionClick(MemberDTO memberDTO) {
        // Nothing happens when the client model says this member can always share. A member with a
        // blocked record goes through onBlockMemberRemoveClick, and any other member is sent a
        // track request. The client model is keyed by member_uuid, while the subscription calls
        // use member_mobile.
        if (ClientModel.getInstance().canMemberAlwaysShare(memberDTO.member_uuid))
            return;
        if (getMemberModel().getMemberBlockedRecord(memberDTO) != null) {
            onBlockMemberRemoveClick(memberDTO);
        } else {
            onMemberQuickInfoSendRequestClick(memberDTO);
        }
    }

    public void onResolveMyLocationSingleActionClick(MemberDTO memberDTO) {
        // Mirrors the member-location case: can-always-view returns early, and the non-blocked
        // path sends an invitation instead of a request.
        if (ClientModel.getInstance().canMemberAlwaysView(memberDTO.member_uuid))
            return;
        if (getMemberModel().getMemberBlockedRecord(memberDTO) != null) {
            onBlockMemberRemoveClick(memberDTO);
        } else {
            onMemberQuickInfoSendInvitationClick(memberDTO);
        }
    }

    public void onMemberQuickInfoSendInvitationClick(MemberDTO memberDTO) {
        // Invitations and requests are addressed by member_mobile, and both end in a refresh,
        // never a removal.
        getUserSubscriptionManager().sendTrackInviteTo(memberDTO.member_mobile);
        onMemberEventCompleteDoRefresh(memberDTO);
    }

    public void onMemberQuickInfoSendRequestClick(MemberDTO memberDTO) {
        getUserSubscriptionManager().sendTrackRequestTo(memberDTO.member_mobile);
        onMemberEventCompleteDoRefresh(memberDTO);
    }

    public void onMemberQuickInfoNavigateToIconClick(MemberDTO memberDTO) {
        if (mMobilePlatformFactory.getBuildInfo().isDebugBuild())
            System.out.println("MemberDebug: onMemberQuickInfoNavigateToIconClick");
        /*
         * memberDTO is not guaranteed to be set by every caller
         */
        if (memberDTO != null) {
            FollowingMemberModelLoader<TrackMemberModel> followingMemberModelLoader = getFollowingMemberModelLoader();
            // Navigation opens only when the following loader has a track model for the member,
            // and uses that model's current location; otherwise the click does nothing.
            TrackMemberModel trackMemberModel = followingMemberModelLoader.getFollowingMemberModel(memberDTO);
            if (trackMemberModel != null) {
                this.getView().showGoogleNavigationView(trackMemberModel.getCurrentLocation());
            }
        }
    }

    public void onMemberQuickInfoImageClick(MemberDTO memberDTO) {
        if (mMobilePlatformFactory.getBuildInfo().isDebugBuild())
            System.out.println("MemberDebug: onMemberQuickInfoImageClick");
        // Unlike the navigate handler, this one needs a non-null memberDTO, and a member without
        // an image attachment gets no preview.
        if (memberDTO.member_image_attachment != null) {
            this.getView().showPicturePreviewView(memberDTO.member_image_attachment);
        }
    }

    /**
     * Removes the member if the follow-type model no longer has it, otherwise refreshes.
     */
    private void refreshOrRemoveMember(MemberDTO memberDTO) {
        MemberDTO memberData = getFollowTypeModel().getExistingMember(memberDTO);
        if (memberData == null) {
            onMemberRemoved(memberDTO);
        } else {
            onMemberEventCompleteDoRefresh(memberDTO);
        }
    }

    /**
     * Refreshes the item views bound to the member.
     * @param memberDTO the current friend in the model.
     */
    protected void onMemberEventCompleteDoRefresh(MemberDTO memberDTO) {
        BinderUtil.refreshItemViews(memberDTO);
    }

    /**
     * The friend has been removed from the model.
     *
     * @param memberDTO the current friend in the model.
     */
    protected abstract void onMemberRemoved(MemberDTO memberDTO);

    /**
     * Called by the cancel, accept, accept-and-send and reject handlers when they finish without a
     * refresh or removal.
     */
    protected abstract void onMemberEventComplete(MemberDTO memberDTO);

    public void onMemberQuickInfoDetailIconClick(MemberDTO memberDTO) {
        this.getView().showMemberView(memberDTO);
    }

    public void onMemberQuickInfoViewOnMapClick(MemberDTO memberDTO) {
        // The detail, map and geo clicks pass the member straight to the view without touching any
        // model.
        this.getView().showTrackOtherView(memberDTO);
    }

    public void onAddGeoIconClick(MemberDTO memberDTO) {
        this.getView().showAddGeoView(memberDTO);
    }

    public void onMemberQuickInfoCheckInIconClick(MemberDTO memberDTO) {
        FollowingMemberModelLoader<TrackMemberModel> modelLoader = MessengerFactory.getInstance().getFollowingMemberModelLoader();
        // The timeline opens only when the loader returns at least one track model for the member;
        // a null list and an empty list both show the message.
        IGenericList<TrackMemberModel> modelLoaderList = modelLoader.getFollowingMemberModels(memberDTO);
        if (modelLoaderList != null &&
                modelLoaderList.size() > 0) {
            this.getView().showTimelineView(memberDTO);
        }
        else {
            this.getView().showMessageInfo("No timeline history or user not sharing location");
        }
    }
}
