/*
 * Fills a member quick-info dialog with the avatar, a short name and a status, then shows one of
 * two sections. If the member awaits a reply on the followers topic, the my-location section with
 * accept choices is shown and the following section hidden. Otherwise the member's-location
 * section is shown and the my-location section hidden. The accept list gains a third, combined
 * option only when the reverse relation is not already present.
 */
package com.velrodor.falcontrack.viewmodel;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.views.IMemberRequestDialogView;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.util.ImageBinder;
import com.velrodor.messenger.util.SpannableStringUtil;

public class MemberQuickInfoDialogViewDataBinder extends DataBinder<IMemberRequestDialogView> {

    public MemberQuickInfoDialogViewDataBinder(IMemberRequestDialogView view) {
        super(view);
    }

    @Override
    public boolean onBind(Object... params) {

        MemberDTO member = (MemberDTO)params[0];

        getView().addTag(member);

        ImageBinder.bind(member.member_image_attachment, getView());

        // mobile number, or the first word of the display name when one is set
        String memberName;
        if (mStringUtils.isNullOrEmpty(member.member_display_name)) {
            memberName = member.member_mobile;
            getView().setMemberName(memberName);
        } else {
            IGenericList<String> displayNameList = mStringUtils.splitXWithY(member.member_display_name, " ");
            // A display name of "Blue Falcon" becomes "Blue", and that short form is also used in
            // the messages below.
            memberName = displayNameList.get(0);
            getView().setMemberName(memberName);
        }


        // Falls back to a fixed greeting when no status message is set.
        if(mStringUtils.isNullOrEmpty(member.member_status_message))
            getView().setMemberStatus("Hey I'm using FalconTrack");
        else
            getView().setMemberStatus(member.member_status_message);

        // Status icons and the chat button are hidden for every member before the section is
        // chosen.
        getView().hideStatusIcons();
        getView().hideChatButton();

        if(MessengerFactory.getInstance().getMemberModel().isAwaitingOnReceive(member, ChannelModel.TOPIC_TYPE_FOLLOWERS)) {
            getView().setFollowerHeaderLabel("My location");
            ISpannableStringBuilder followerMessage = SpannableStringUtil.getNewSpannableStringBuilder(memberName + " requested your location");
            getView().setFollowerStatusMessage(followerMessage, R.drawable.ic_info_outline_black_18dp);
            getView().setFollowerStateIcon(R.drawable.ic_call_made_black_24dp, 180, "#757575", false);
            // If the member is already among the following topics, the plain accept and reject
            // list is used; otherwise ACCEPT & REQUEST LOCATION is offered first.
            if(MessengerFactory.getInstance().getFollowTypeModel().isInFollowingTopics(member)) {
                getView().setFollowerButtonList(LocationShareActionModel.getMyLocationAcceptRejectActions());
            } else {
                getView().setFollowerButtonList(LocationShareActionModel.getMyLocationAcceptShareRejectActions());
            }
            getView().hideFollowingViews();
        } else {

            getView().setFollowingHeaderLabel(memberName + "'s location");
            getView().hideNavigateToIcon();
            getView().setFollowingStateIcon(R.drawable.ic_call_made_black_24dp, 180, "#757575", false);
            ISpannableStringBuilder followingMessage = SpannableStringUtil.getNewSpannableStringBuilder(memberName + " is sharing location");
            getView().setFollowingStatusMessage(followingMessage, null, R.drawable.ic_info_outline_black_18dp);
            // Mirror check: when the member is already in the follower topics, only accept and
            // reject are offered; otherwise ACCEPT & SHARE MY LOCATION is added.
            if(MessengerFactory.getInstance().getFollowTypeModel().isInFollowerTopics(member)) {
                getView().setFollowingButtonList(LocationShareActionModel.getMemberLocationAcceptRejectActions());
            } else {
                getView().setFollowingButtonList(LocationShareActionModel.getMemberLocationAcceptShareRejectActions());
            }
            getView().hideMyLocationViews();
        }

        return false;
    }
}
