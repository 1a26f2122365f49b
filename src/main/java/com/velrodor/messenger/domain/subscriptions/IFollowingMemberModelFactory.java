/*
 * Builds the model for a member and topic; FollowingMemberModelLoader passes the member's
 * followers topic, or the chat topic for the user's own model.
 */
package com.velrodor.messenger.domain.subscriptions;

import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

//==================================================================================================
public interface IFollowingMemberModelFactory <T extends FollowingMemberModel>
{
T createNewFollowingMemberModel(MemberDTO in_member, TopicDTO in_topicDTO);
}
//==================================================================================================
