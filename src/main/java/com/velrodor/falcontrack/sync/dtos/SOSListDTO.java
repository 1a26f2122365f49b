/*
 * Holds a list of SOS member UUIDs with a CRUD operation code, and gives value equality over both
 * fields.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.IComparableObject;

public class SOSListDTO extends DataObject implements IComparableObject {
    private static final String TAG = SOSListDTO.class.getSimpleName();
    private static final long serialVersionUID = 1L;
    public static final String CLASS_NAME = SOSListDTO.class.getName();
    /**
     * Unlike the sibling DTOs, this field has no "U" default, so it stays null until set; equals
     * treats two nulls as equal.
     */
    public String CRUDOperation;
    public IGenericList<String> mSOSMemberUuidList;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SOSListDTO sosListDTO = (SOSListDTO) o;

        // The operation code counts toward equality, so the same member list under "U" and under
        // any other code compares unequal.
        if (CRUDOperation != null ? !CRUDOperation.equals(sosListDTO.CRUDOperation) : sosListDTO.CRUDOperation != null)
            return false;
        return mSOSMemberUuidList != null ? mSOSMemberUuidList.equals(sosListDTO.mSOSMemberUuidList) : sosListDTO.mSOSMemberUuidList == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, with null counting as 0, so equal objects hash
        // alike as long as the list's hashCode agrees with its equals.
        int result = CRUDOperation != null ? CRUDOperation.hashCode() : 0;
        result = 31 * result + (mSOSMemberUuidList != null ? mSOSMemberUuidList.hashCode() : 0);
        return result;
    }
}
