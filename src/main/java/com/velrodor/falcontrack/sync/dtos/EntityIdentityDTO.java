/*
 * Identifies an entity by type and uuid, with a foreign key uuid alongside; it can be deep-cloned,
 * and equals and hashCode look only at type and uuid.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.ICloneableObject;

public class EntityIdentityDTO extends DataObject implements ICloneableObject {
    public static final String TAG = "EntityIdentityDTO";
    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.dtos.EntityIdentityDTO";
    
    private static final long serialVersionUID = 1L;

    public String entity_type;
    public String entity_uuid;
    public String foreign_key_uuid;

    public String CRUDOperation = "U";

    @Override
    public ICloneableObject deepClone() {
        // Strings are copied by reference, which is enough because they are immutable; the clone's
        // CRUDOperation keeps its own default "U".
        final EntityIdentityDTO clone = new EntityIdentityDTO();

        clone.entity_type = entity_type;
        clone.entity_uuid = entity_uuid;
        clone.foreign_key_uuid = foreign_key_uuid;

        return clone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EntityIdentityDTO that = (EntityIdentityDTO) o;

        // foreign_key_uuid is left out, so identities with the same type and uuid are equal even
        // when their foreign keys differ.
        if (entity_type != null ? !entity_type.equals(that.entity_type) : that.entity_type != null)
            return false;
        //noinspection SimplifiableIfStatement
        if (entity_uuid != null ? !entity_uuid.equals(that.entity_uuid) : that.entity_uuid != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // This hashes the same two fields that equals compares, so equal identities always get
        // equal hashes; for example, both fields null gives 0.
        int result = entity_type != null ? entity_type.hashCode() : 0;
        result = 31 * result + (entity_uuid != null ? entity_uuid.hashCode() : 0);
        return result;
    }
}
