/*
 * Handles incoming beaming and viewing state messages. A state is stored and shown as an in-app
 * notification only if the sending member is active in the topic type it pairs with; otherwise the
 * stale paired states are deleted. The method returns the stored record, or the incoming state
 * unchanged when nothing was stored or the code is not one of the four.
 */
package com.velrodor.falcontrack.domain.subscriptions;

import com.velrodor.falcontrack.sync.dtos.FTMemberStateDTO;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.MemberStateChangeMessageProcessor;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;

public class FTMemberStateChangeMessageProcessor extends MemberStateChangeMessageProcessor {

    @Override
    protected MemberStateDTO handleDomainSpecificStateMessage(MemberStateDTO memberState, MemberDTO udpatedMember, MessagingDAOFactory daoFactory) {
        // The labelled block lets each inactive branch jump straight to the shared return while
        // memberState still holds the incoming message state.
        his:	{
            if (memberState.member_state == FTMemberStateDTO.STATE_BEAMING_STARTED || memberState.member_state == FTMemberStateDTO.STATE_BEAMING_STOPPED) {
                // A beaming state counts only while the sender is active in the following topic
                // type; the viewing branch below checks the followers topic type instead.
                boolean isMemberActiveInPrivateTopic = getMemberModel().isMemberActiveInTopic(memberState.member_uuid, ChannelModel.TOPIC_TYPE_FOLLOWING, daoFactory);
                if (isMemberActiveInPrivateTopic == false) {
                    // Not active in the following topic: drop the beaming states kept for followers
                    getMemberModel().deleteContextualNoneTypeStates(daoFactory, memberState.member_uuid, ChannelModel.TOPIC_TYPE_FOLLOWERS, FTMemberStateDTO.STATE_BEAMING_STARTED, FTMemberStateDTO.STATE_BEAMING_STOPPED);
                    break his;
                }
                MemberStateDTO addedState = getMemberModel().addMemberStateFrom(udpatedMember.member_uuid, memberState.domain_topic_type, memberState.member_state, memberState.member_uuid);
                getDomainMessageBroadCaster().showInAppNotification(udpatedMember, null, memberState.member_state);
                // Callers get the record returned by addMemberStateFrom, not the incoming
                // message state.
                memberState = addedState;
            } else if (memberState.member_state == FTMemberStateDTO.STATE_VIEWING_STARTED || memberState.member_state == FTMemberStateDTO.STATE_VIEWING_STOPPED) {
                // Mirrors the beaming branch with the topic types swapped: viewing needs activity
                // in followers, and cleanup targets the states stored under following.
                boolean isMemberActiveInPublicTopic = getMemberModel().isMemberActiveInTopic(memberState.member_uuid, ChannelModel.TOPIC_TYPE_FOLLOWERS, daoFactory);
                if (isMemberActiveInPublicTopic == false) {
                    // Not active in the followers topic: drop the viewing states kept for following
                    getMemberModel().deleteContextualNoneTypeStates(daoFactory, memberState.member_uuid, ChannelModel.TOPIC_TYPE_FOLLOWING, FTMemberStateDTO.STATE_VIEWING_STARTED, FTMemberStateDTO.STATE_VIEWING_STOPPED);
                    break his;
                }
                MemberStateDTO addedState = getMemberModel().addMemberStateFrom(udpatedMember.member_uuid, memberState.domain_topic_type, memberState.member_state, memberState.member_uuid);
                getDomainMessageBroadCaster().showInAppNotification(udpatedMember, null, memberState.member_state);
                // As in the beaming branch, the caller receives the stored record.
                memberState = addedState;
            }

        }
        return memberState;
    }
}
