package com.velrodor.falcontrack.domain.subscriptions;

import com.velrodor.falcontrack.domain.location.geofence.GeoConfigCache;
import com.velrodor.messenger.domain.subscriptions.MemberModel;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.daos.MemberStateDAO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

public class FTMemberModel extends MemberModel {

    /**
     * Unsubscribing from one topic type drops the other type's context states. Type 2 removes
     * 103/104 kept under 3, type 3 removes 101/102 kept under 2, and other types do nothing.
     */
    @Override
    public void onUnsubscribeDeleteDomainSpecificNoneTypeStates(int topicType, MessagingDAOFactory daoFactory, String topicMemberUuid) {
        if (2 == topicType) {
            super.deleteContextualNoneTypeStates(daoFactory, topicMemberUuid, 3, 103, 104);
        } else if (3 == topicType) {
            super.deleteContextualNoneTypeStates(daoFactory, topicMemberUuid, 2, 101, 102);
        }
    }

    /**
     * True if any state is 101. A null state list counts as not beaming.
     */
    public boolean isMemberBeaming(MemberDTO member) {
        if(member.member_state_list != null) {
            for (MemberStateDTO memberState : member.member_state_list) {
                if (memberState.member_state == 101) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pairs 101/102 and 103/104 exclude each other per record. Any other state gets no exclusive
     * update here.
     */
    @Override
    protected void onAddStateToggleDomainSpecificStates(MemberStateDAO memberStateDAO, MemberStateDTO memberState) {
        // Each state replaces its opposite
        switch (memberState.member_state) {
            case 101:
                memberStateDAO.updateExclusiveGlobalRecord(memberState, 102);
                break;
            case 102:
                memberStateDAO.updateExclusiveGlobalRecord(memberState, 101);
                break;
            case 103:
                memberStateDAO.updateExclusiveGlobalRecord(memberState, 104);
                break;
            case 104:
                memberStateDAO.updateExclusiveGlobalRecord(memberState, 103);
                break;
        }
    }

    /**
     * The geo config cache is invalidated only after the base class has added the member, keyed by
     * the topic's domain type.
     */
    @Override
    public void addMemberToLocalTopic(MemberDTO member, MemberStateDTO memberState, TopicDTO topic, MessagingDAOFactory daoFactory) {
        super.addMemberToLocalTopic(member, memberState, topic, daoFactory);

        GeoConfigCache.getInstance().invalidateByMemberAdd(member, topic.domain_topic_type);
    }

    /**
     * Same order as on add: base removal first, then cache invalidation.
     */
    @Override
    public void removeMemberFromLocalTopic(MemberDTO member, TopicDTO topic, MessagingDAOFactory daoFactory) {
        super.removeMemberFromLocalTopic(member, topic, daoFactory);

        GeoConfigCache.getInstance().invalidateByMemberRemove(member, topic.domain_topic_type);
    }
}
