/*
 * Wraps a single GroupDTO, set by the constructor and kept in a public field, so a changed group
 * can travel as a DataObject.
 */
package com.velrodor.falcontrack.domain.events;

import com.tortalia.core.io.DataObject;
import com.velrodor.falcontrack.sync.dtos.GroupDTO;

public class GroupChangedEvent extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.falcontrack.domain.events.GroupChangedEvent";

    public GroupChangedEvent(GroupDTO group) {
        this.group = group;
    }

    public GroupDTO group;
}
