/*
 * Data carrier holding a member DTO and two flags, share and follow, plus its fully qualified
 * class name constant.
 */
package com.velrodor.falcontrack.domain.events;

import com.tortalia.core.io.DataObject;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public class AddLocalMemberEvent extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.falcontrack.domain.events.AddLocalMemberEvent";

    public MemberDTO member;
    public boolean share;
    public boolean follow;
}
