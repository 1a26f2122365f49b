/*
 * Describes one permission request with its type, label, description and request code.
 */
package com.velrodor.messenger.viewmodel;

import com.tortalia.core.io.DataObject;

public class PermissionsInfoModel extends DataObject {
    private static final long serialVersionUID = 1L;
    public String permissionType;
    public String permissionLabel;
    public String permissionDescription;
    public int requestCode;


    static final public String CLASS_NAME =
            "com.velrodor.messenger.viewmodel.PermissionsInfoModel";


    @Override
    public String toString() {
        return "PermissionsInfoModel{" +
                "permissionType='" + permissionType + '\'' +
                ", requestCode=" + requestCode +
                '}';
    }

    /**
     * Equality and the hash use permissionType alone. Entries with the same type but different
     * labels or request codes count as equal, and two null types also match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PermissionsInfoModel that = (PermissionsInfoModel) o;

        return permissionType != null ? permissionType.equals(that.permissionType) : that.permissionType == null;
    }

    @Override
    public int hashCode() {
        return permissionType != null ? permissionType.hashCode() : 0;
    }
}
