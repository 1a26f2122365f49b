/*
 * Carries two public lists side by side: full MemberDTO records and plain member UUID strings;
 * nothing in this class ties their sizes or order together.
 */
package com.velrodor.falcontrack.domain.events;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.velrodor.messenger.sync.dtos.MemberDTO;

public class MemberListResultEvent extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.falcontrack.domain.events.MemberListResultEvent";

    public IGenericList<MemberDTO> memberList;

    public IGenericList<String> memberUuidList;
}
