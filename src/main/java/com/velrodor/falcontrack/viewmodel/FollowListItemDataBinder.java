/*
 * Fills a member row from a MemberDTO: the tag, the selection anchor, the avatar through
 * ImageBinder, and a name. The follower and following icons are each decided by queries to the
 * member and follow-type models from MessengerFactory, in a fixed order: pending sent, pending
 * received, topic membership, then an add icon. A block check runs last and overrides both icons.
 */
package com.velrodor.falcontrack.viewmodel;

import com.velrodor.falcontrack.sync.dtos.FTMemberStateDTO;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.mvp.DataBinder;
import com.velrodor.falcontrack.droid.R;
import com.velrodor.falcontrack.views.IFollowListItemBindView;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;
import com.velrodor.messenger.util.ImageBinder;

/**
 * Binds a member row with two state icons: follower and following. Each icon is chosen by a
 * priority chain.
 */
public class FollowListItemDataBinder extends DataBinder<IFollowListItemBindView>
{

    public FollowListItemDataBinder(IFollowListItemBindView view)
    {
        super(view);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public boolean onBind(Object... args)
    {
        MemberDTO item = (MemberDTO) args[0];

        getView().addTag(item);

        getView().showAnchor(item.isSelected);

        ImageBinder.bind(item.member_image_attachment, getView());

        // A null or empty display name falls back to member_mobile.
        if (mStringUtils.isNullOrEmpty(item.member_display_name))
        {
            getView().setMemberName(item.member_mobile);
        }
        else
        {
            // Only the first space-separated word is shown, so "Ana Lopez" shows "Ana".
            IGenericList<String> strings = mStringUtils.splitXWithY(item.member_display_name, " ");
            getView().setMemberName(strings.get(0));
        }

        // Records whether an earlier step has already set the follower icon, so the topic step and
        // the add fallback do not run over it.
        boolean displayed = false;

        // TOPIC_TYPE_FOLLOWERS: follower state
        if (MessengerFactory.getInstance().getMemberModel().isAwaitingOnSent(item, ChannelModel.TOPIC_TYPE_FOLLOWERS))
        {
            getView().setFollowerStateIcon(R.drawable.ic_call_made_black_24dp,0,"#454545");
            displayed = true;
        }
        // Not guarded by displayed, so if both pending checks are true this later call wins,
        // showing the same arrow with 180 instead of 0 as the second argument.
        if (MessengerFactory.getInstance().getMemberModel().isAwaitingOnReceive(item, ChannelModel.TOPIC_TYPE_FOLLOWERS))
        {
            getView().setFollowerStateIcon(R.drawable.ic_call_made_black_24dp,180,"#454545");
            displayed = true;
        }
        // Runs only when no pending request was shown. Unsubscribed shows the pause icon;
        // otherwise the eye icon's colour depends on whether any state equals STATE_VIEWING_STARTED.
        if (!displayed && MessengerFactory.getInstance().getFollowTypeModel().isInFollowerTopics(item))
        {
            if (MessengerFactory.getInstance().getMemberModel().isMemberUnsubscribed(item, ChannelModel.TOPIC_TYPE_FOLLOWERS))
            {
                getView().setFollowerStateIcon(R.drawable.ic_pause_black_18dp,0,"#454545");
            }
            else
            {
                IGenericList<MemberStateDTO> memberStateList = item.member_state_list;
                boolean listenedFollower = false;
                if (memberStateList != null)
                {
                    // The search stops at the first matching state; a null list counts as no
                    // match.
                    for (MemberStateDTO stateDTO : memberStateList)
                    {
                        if (stateDTO.member_state == FTMemberStateDTO.STATE_VIEWING_STARTED)
                        {
                            listenedFollower = true;
                            break;
                        }
                    }
                }
                if (listenedFollower)
                {
                    getView().setFollowerStateIcon(R.drawable.ic_visibility_black_24dp,0,"#00bfa5");
                }
                else
                {
                    getView().setFollowerStateIcon(R.drawable.ic_visibility_black_24dp,0,"#dfdfdf");
                }
            }
            // Set in the unsubscribed case as well, so any member in follower topics skips the add
            // fallback below.
            displayed = true;
        }
        // Reached only when no request is pending and the member is not in follower topics.
        if (!displayed)
        {
            getView().setFollowerStateIcon(R.drawable.ic_add_black_24dp,0,"#454545");
        }

        // Reset before the following chain, which repeats the follower chain but writes only the
        // following icon.
        displayed = false;

        // TOPIC_TYPE_FOLLOWING: following state
        if (MessengerFactory.getInstance().getMemberModel().isAwaitingOnSent(item, ChannelModel.TOPIC_TYPE_FOLLOWING))
        {
            getView().setFollowingStateIcon(R.drawable.ic_call_made_black_24dp,0,"#454545");
            displayed = true;
        }
        if (MessengerFactory.getInstance().getMemberModel().isAwaitingOnReceive(item, ChannelModel.TOPIC_TYPE_FOLLOWING))
        {
            getView().setFollowingStateIcon(R.drawable.ic_call_made_black_24dp,180,"#454545");
            displayed = true;
        }
        // Same chain for TOPIC_TYPE_FOLLOWING, matching STATE_BEAMING_STARTED and using the satellite icon.
        if (!displayed && MessengerFactory.getInstance().getFollowTypeModel().isInFollowingTopics(item))
        {
            if (MessengerFactory.getInstance().getMemberModel().isMemberUnsubscribed(item, ChannelModel.TOPIC_TYPE_FOLLOWING))
            {
                getView().setFollowingStateIcon(R.drawable.ic_pause_black_18dp,0,"#454545");
            }
            else
            {
                IGenericList<MemberStateDTO> memberStateList = item.member_state_list;
                boolean listenedFollowing = false;
                if (memberStateList != null)
                {
                    for (MemberStateDTO stateDTO : memberStateList)
                    {
                        if (stateDTO.member_state == FTMemberStateDTO.STATE_BEAMING_STARTED)
                        {
                            listenedFollowing = true;
                            break;
                        }
                    }
                }
                if (listenedFollowing)
                {
                    getView().setFollowingStateIcon(R.drawable.ic_satellite_black_24dp,0,"#00bfa5");
                }
                else
                {
                    getView().setFollowingStateIcon(R.drawable.ic_satellite_black_24dp,0,"#cccccc");
                }
            }
            displayed = true;
        }
        // Add fallback for a member with no pending following request and not in following topics.
        if (!displayed)
        {
            getView().setFollowingStateIcon(R.drawable.ic_add_black_24dp,0,"#454545");
        }


        // Runs after both chains, so a blocked member gets the red block icon in both slots,
        // whatever the chains chose.
        if (MessengerFactory.getInstance().getMemberModel().isMemberBlocked(item))
        {
            getView().setFollowerStateIcon(R.drawable.ic_do_not_disturb_alt_black_24dp,0,"#F44336");
            getView().setFollowingStateIcon(R.drawable.ic_do_not_disturb_alt_black_24dp,0,"#F44336");
        }

        return false;
    }
}
