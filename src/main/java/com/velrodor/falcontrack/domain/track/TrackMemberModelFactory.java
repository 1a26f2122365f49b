/*
 * Factory passed to the following-member machinery so that each member of a topic is modeled as a
 * TrackMemberModel with location tracking.
 */
package com.velrodor.falcontrack.domain.track;

import com.velrodor.messenger.domain.subscriptions.IFollowingMemberModelFactory;
import com.velrodor.messenger.sync.dtos.MemberDTO;
import com.velrodor.messenger.sync.dtos.TopicDTO;

public class TrackMemberModelFactory implements IFollowingMemberModelFactory<TrackMemberModel> {

    public TrackMemberModelFactory() {

    }

    @Override
    public TrackMemberModel createNewFollowingMemberModel(MemberDTO member, TopicDTO topic) {
        return new TrackMemberModel(member, topic);
    }
}
