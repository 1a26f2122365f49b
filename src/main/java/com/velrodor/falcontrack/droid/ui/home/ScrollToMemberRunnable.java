/*
 * Posted by FollowListView.setSelected to smooth-scroll the member strip to one member once
 * pending layout work has run.
 */
package com.velrodor.falcontrack.droid.ui.home;

import com.velrodor.droid.widget.CloseableRecyclerView;
import com.velrodor.messenger.domain.subscriptions.MessengerFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;

final class ScrollToMemberRunnable implements Runnable {
    final FollowListView followListView;
    final MemberDTO member;
    ScrollToMemberRunnable(FollowListView followListView , MemberDTO member) {
        super();
        this.followListView = followListView;
        this.member = member;
    }
    public final void run() {
        CloseableRecyclerView recyclerView = followListView.recyclerView;
        // The list may already be released
        if (recyclerView != null) {
            int position = MessengerFactory.getInstance().getFollowTypeModel().getFollowTypeList().indexOf(member);
            // A member no longer in the follow type list gives index -1 and is skipped without
            // scrolling.
            if (position >= 0) {
                recyclerView.smoothScrollToPosition(position);
            }
        }

    }
}
