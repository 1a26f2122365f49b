package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.ICloneableObject;

/**
 * A link between two tree nodes (lhs and rhs), or from a node to the entity it is associated to.
 */
public class AssociationDTO extends DataObject implements ICloneableObject {
    public static final String CLASS_NAME = "com.velrodor.falcontrack.sync.dtos.AssociationDTO";

    private static final long serialVersionUID = 1L;

    public String association_uuid;
    public String lhs_uuid;
    public String rhs_uuid;
    public String associated_to_uuid;

    public String CRUDOperation = "U";

    @Override
    public ICloneableObject deepClone() {
        final AssociationDTO clone = new AssociationDTO();
        clone.association_uuid = association_uuid;
        clone.lhs_uuid = lhs_uuid;
        clone.rhs_uuid = rhs_uuid;
        clone.associated_to_uuid = associated_to_uuid;
        clone.CRUDOperation = CRUDOperation;
        return clone;
    }
}
