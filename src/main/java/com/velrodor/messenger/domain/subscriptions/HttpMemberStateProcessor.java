/*
 * Stores a batch of member state records from an HTTP response in order of state_datetime, then
 * clears the channel model. If the user has no followers topic yet, topics are first created from
 * the stored subscribed-following list and the user-owned channels are loaded. Image attachments
 * on the supplied members are marked for download before the state records are written.
 */
package com.velrodor.messenger.domain.subscriptions;

import com.tortalia.core.IStringUtils;
import com.tortalia.core.collection.AbstractComparator;
import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.velrodor.messenger.sync.MessagingDAOFactory;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;

//==================================================================================================
public class HttpMemberStateProcessor
{
private IMobilePlatformFactory platformFactory;
private IStringUtils stringUtils;

public HttpMemberStateProcessor()
{
this.platformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
this.stringUtils = platformFactory.getStringUtils();
}

public void process(IGenericList<MemberStateDTO> in_memberStateList,
                    IGenericList<MemberDTO> in_memberList)
{
ChannelModel channelModel = MessengerFactory.getInstance().getChannelModel();

// This setup runs only while no followers topic exists.
if (channelModel.getUserTopic(ChannelModel.TOPIC_TYPE_FOLLOWERS) == null)
    {
    IGenericList<MemberStateDTO> followingList = ((MessagingDAOFactory) platformFactory.getDAOFactory()).getMemberStateDAO().getSubscribedFollowingList();
    if (followingList != null)
        {
        channelModel.createTopicsWith(followingList);
        }

    channelModel.getUserOwnedChannels();
    }

String userUuid = MessengerFactory.getInstance().getUserModel().getUser().user_uuid;

MessagingDAOFactory daoFactory = ((MessagingDAOFactory) platformFactory.getDAOFactory());

// Sorting first applies older records before newer ones; records at 300, 100 and 200 are handled
// as 100, 200, 300.
in_memberStateList.sortBy(new MemberStateDateTimeComparator());

IGenericMap<String, MemberDTO> memberDTOMap = platformFactory.newMap();
for (MemberDTO memberDTO : in_memberList)
    {
    memberDTOMap.put(memberDTO.member_uuid, memberDTO);
    if (memberDTO.member_image_attachment != null)
        {
        memberDTO.member_image_attachment.sync_type = AttachmentDTO.SYNC_TYPE_DOWNLOAD;
        }
    }

for (MemberStateDTO memberStateDTO : in_memberStateList)
    {
    //region store member state

    int memberStateDomain = memberStateDTO.member_state;

    System.out.println("MemberStateDebug" + " : handling " + memberStateDTO);

        // Dispatches on the first letter of CRUDOperation, so it must not be empty; any other
        // letter stores nothing.
        switch (memberStateDTO.CRUDOperation.charAt(0))
        {
            case 'C' :
            daoFactory.getMemberStateDAO().createRecord(memberStateDTO);
            break;

            case 'U' :
            daoFactory.getMemberStateDAO().updateRecord(memberStateDTO);
            break;

            case 'D' :
            // A delete is keyed by member uuid together with the domain topic type.
            daoFactory.getMemberStateDAO().deleteMemberStateById(memberStateDTO.member_uuid, memberStateDTO.domain_topic_type);
            break;
        }
    //endregion store member state
    }

// Runs after every record has been written.
MessengerFactory.getInstance().getChannelModel().clear();
}

/**
 * Orders records by ascending state_datetime; equal times compare as 0, so their order comes from
 * the list's sort.
 */
private final class MemberStateDateTimeComparator extends AbstractComparator
{
MemberStateDateTimeComparator()
    {
    super();
    }

@Override
public final int compare(Object in_object1, Object in_object2)
    {
    MemberStateDTO memberStateDTOOne = (MemberStateDTO) in_object1;
    MemberStateDTO memberStateDTOTwo = (MemberStateDTO) in_object2;

    if (memberStateDTOOne.state_datetime < memberStateDTOTwo.state_datetime)
        {
        return -1;
        }
    else if (memberStateDTOOne.state_datetime > memberStateDTOTwo.state_datetime)
        {
        return 1;
        }

    return 0;
    }
}
}
//==================================================================================================
