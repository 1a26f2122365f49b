/*
 * Describes one role a user holds within a client. Equality and hashing use role_id, role_uuid and
 * role_label, and client_uuid and role_acl play no part in either.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.io.DataObject;

public class UserRoleDTO extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.messenger.sync.dtos.UserRoleDTO";
    private static final long serialVersionUID = 1L;
    private static final String TAG = "UserRoleDTO";

    public String CRUDOperation;

    public String role_uuid;
    public int role_id;
    public String role_label;
    public String client_uuid;
    public int role_acl;
    /**
     * Fixed role_id values for the named roles.
     */
    public static final int ROLE_ID_GUARDIAN = 5;
    public static final int ROLE_ID_TEACHER = 14;
    public static final int ROLE_ID_SCHOOL_ADMIN = 8;

    public UserRoleDTO() {
        super();
        CRUDOperation = "U";
    }


    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        UserRoleDTO that = (UserRoleDTO) obj;
        // The int comparison runs before the string comparisons, so differing ids return without
        // touching the strings.
        if (role_id != that.role_id)
            return false;
        if (role_uuid != null ? !role_uuid.equals(that.role_uuid) : that.role_uuid != null)
            return false;
        return (role_label != null ? role_label.equals(that.role_label) : that.role_label == null);

    }


    /**
     * Mixes the same three fields that equals compares, so equal roles share a hash. For example,
     * a null uuid, role_id 5 and a null label give (0*31+5)*31+0 = 155.
     */
    public int hashCode() {
        int result;
        result = (role_uuid != null ? role_uuid.hashCode() : 0);
        result = 31 * result + role_id;
        result = 31 * result + (role_label != null ? role_label.hashCode() : 0);
        return result;
    }

    public String toString() {
        return "UserRoleDTO{" +
                "role_uuid='" + role_uuid + '\'' +
                ", role_id='" + role_id + '\'' +
                ", role_label='" + role_label + '\'' +
                '}';
    }

}
