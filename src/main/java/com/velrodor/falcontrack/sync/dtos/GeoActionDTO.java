/*
 * Describes an action by uuid, label, description, a time rule string and an int override setting;
 * it can be deep-cloned, and only the uuid decides equality and hash.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.ICloneableObject;

public class GeoActionDTO extends DataObject implements ICloneableObject {
    public static final String TAG = "GeoActionDTO";
    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.dtos.GeoActionDTO";
    private static final long serialVersionUID = 1L;
    
    public String action_uuid;
    public String action_label;
    public String action_description;
    public String action_time_rrule;
    public int override_observation_by_action;

    public String CRUDOperation = "U";

    @Override
    public ICloneableObject deepClone() {
        // Every field except CRUDOperation is copied, and the new instance sets CRUDOperation to
        // "U" by itself.
        final GeoActionDTO clone = new GeoActionDTO();

        clone.action_uuid = action_uuid;
        clone.action_label = action_label;
        clone.action_description = action_description;
        clone.action_time_rrule = action_time_rrule;
        clone.override_observation_by_action = override_observation_by_action;

        return clone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeoActionDTO that = (GeoActionDTO) o;

        // Two actions with the same uuid are equal even if their labels or rules differ, and two
        // actions with null uuids are also equal.
        if (action_uuid != null ? !action_uuid.equals(that.action_uuid) : that.action_uuid != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // This matches equals, and a null uuid hashes to 0.
        return action_uuid != null ? action_uuid.hashCode() : 0;
    }
}
