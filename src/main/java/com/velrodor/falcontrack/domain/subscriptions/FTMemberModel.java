/*
 * Extends the base member model with beaming and viewing rules. Unsubscribing from one topic type
 * deletes the paired states stored under the opposite type. Adding a state updates the record of
 * its opposite state. Adding or removing a member in a local topic also invalidates geo config
 * cache entries for that member. isMemberBeaming scans one member's state list for a
 * beaming-started entry.
 */
package com.velrodor.falcontrack.domain.subscriptions;

import com.velrodor.falcontrack.domain.location.geofence.GeoConfigCache;
import com.velrodor.falcontrack.sync.dtos.FTMemberStateDTO;
import com.velrodor.messenger.domain.subscriptions.ChannelModel;
import com.velrodor.messenger.domain.subscriptions.MemberModel;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.daos.MemberStateDAO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

public class FTMemberModel extends MemberModel {

    @Override
    public void onUnsubscribeDeleteDomainSpecificNoneTypeStates(int topicType, MessagingDAOFactory daoFactory, String topicMemberUuid) {
        // Leaving followers deletes viewing states stored under following, and leaving following
        // deletes beaming states stored under followers; FTMemberStateChangeMessageProcessor uses
        // the same pairings. Any other topic type deletes nothing.
        if (ChannelModel.TOPIC_TYPE_FOLLOWERS == topicType) {
            super.deleteContextualNoneTypeStates(daoFactory, topicMemberUuid, ChannelModel.TOPIC_TYPE_FOLLOWING, FTMemberStateDTO.STATE_VIEWING_STARTED, FTMemberStateDTO.STATE_VIEWING_STOPPED);
        } else if (ChannelModel.TOPIC_TYPE_FOLLOWING == topicType) {
            super.deleteContextualNoneTypeStates(daoFactory, topicMemberUuid, ChannelModel.TOPIC_TYPE_FOLLOWERS, FTMemberStateDTO.STATE_BEAMING_STARTED, FTMemberStateDTO.STATE_BEAMING_STOPPED);
        }
    }

    public boolean isMemberBeaming(MemberDTO member) {
        // A null state list counts as not beaming, and any beaming-started entry returns true even
        // if the list also holds a stopped entry.
        if(member.member_state_list != null) {
            for (MemberStateDTO memberState : member.member_state_list) {
                if (memberState.member_state == FTMemberStateDTO.STATE_BEAMING_STARTED) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onAddStateToggleDomainSpecificStates(MemberStateDAO memberStateDAO, MemberStateDTO memberState) {
        // Each state replaces its opposite
        switch (memberState.member_state) {
            // State codes other than these four match no case and change no record here.
            case FTMemberStateDTO.STATE_BEAMING_STARTED:
                memberStateDAO.updateExclusiveGlobalRecord(memberState, FTMemberStateDTO.STATE_BEAMING_STOPPED);
                break;
            case FTMemberStateDTO.STATE_BEAMING_STOPPED:
                memberStateDAO.updateExclusiveGlobalRecord(memberState, FTMemberStateDTO.STATE_BEAMING_STARTED);
                break;
            case FTMemberStateDTO.STATE_VIEWING_STARTED:
                memberStateDAO.updateExclusiveGlobalRecord(memberState, FTMemberStateDTO.STATE_VIEWING_STOPPED);
                break;
            case FTMemberStateDTO.STATE_VIEWING_STOPPED:
                memberStateDAO.updateExclusiveGlobalRecord(memberState, FTMemberStateDTO.STATE_VIEWING_STARTED);
                break;
        }
    }

    @Override
    public void addMemberToLocalTopic(MemberDTO member, MemberStateDTO memberState, TopicDTO topic, MessagingDAOFactory daoFactory) {
        // Invalidation runs only after the base add returns, so an exception in the base call
        // skips it.
        super.addMemberToLocalTopic(member, memberState, topic, daoFactory);

        GeoConfigCache.getInstance().invalidateByMemberAdd(member, topic.domain_topic_type);
    }

    @Override
    public void removeMemberFromLocalTopic(MemberDTO member, TopicDTO topic, MessagingDAOFactory daoFactory) {
        // As with the add, the cache is invalidated only after the base removal completes.
        super.removeMemberFromLocalTopic(member, topic, daoFactory);

        GeoConfigCache.getInstance().invalidateByMemberRemove(member, topic.domain_topic_type);
    }
}
