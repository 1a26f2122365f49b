/*
 * Callbacks that FollowingMemberModelLoader runs from foreground jobs when a member key changes, a
 * member is removed, all keys are refreshed, the loader is cleared, or a member's model gets a new
 * message.
 */
package com.velrodor.messenger.domain.subscriptions;

import com.velrodor.messenger.sync.dtos.MemberDTO;

//==================================================================================================
public interface IFollowingMemberModelLoaderChangeListener
{
void onLoaderUpdatedMember(MemberDTO in_member);

void onLoaderRemovedMember(MemberDTO in_member);

void onLoaderUpdatedAll();

void onLoaderRemovedAll();

<T extends FollowingMemberModel> void onFollowingMemberModelUpdate(T model);
}
//==================================================================================================
