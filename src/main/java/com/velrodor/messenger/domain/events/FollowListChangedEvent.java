package com.velrodor.messenger.domain.events;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.velrodor.messenger.sync.dtos.MemberDTO;

/**
 * The merged follow list changed. When one member changed, member, its CRUD operation and its
 * index (and the index it moved from) say which; -1 means not given.
 */
public class FollowListChangedEvent extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.messenger.domain.events.FollowListChangedEvent";

    public IGenericList<MemberDTO> memberList;
    public MemberDTO member;
    public String memberCrudOperation;
    public int indexOfMember = -1;
    public int wasAtIndexOfMember = -1;

    public FollowListChangedEvent(IGenericList<MemberDTO> memberList) {
        this.memberList = memberList;
    }
}
