package com.velrodor.messenger.domain.subscriptions;

import com.velrodor.messenger.domain.OutMessagePool;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.MemberStateDTO;

/**
 * A member came online: the messages still waiting in the out pool are sent again, and the
 * member's row in the follow list is refreshed.
 */
public class MemberOnlineStateHandler {

    public void onMemberOnline(MemberStateDTO remoteState, MemberDTO member) {
        if (member == null) return;
        OutMessagePool.getInstance().process();
        MessengerFactory.getInstance().getFollowTypeModel().updateMember(member);
    }
}
