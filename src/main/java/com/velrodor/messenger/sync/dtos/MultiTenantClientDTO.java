/*
 * Holds one tenant client's identity and contact details, and uses client_uuid as the only key for
 * equals and hashCode.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.io.DataObject;

public class MultiTenantClientDTO extends DataObject {
    public static final String CLASS_NAME = "com.velrodor.messenger.sync.dtos.MultiTenantClientDTO";

    private static final String TAG = "MultiTenantClientDTO";

    public String CRUDOperation;

    public String client_uuid;
    public String client_name;
    public String client_email;
    public String client_mobile;
    public int client_flags;
    public int is_admin;


    public MultiTenantClientDTO() {
        super();
        CRUDOperation = "U";
    }


    /**
     * The hash depends only on client_uuid, matching equals. For example, a null uuid gives 31*1+0
     * = 31.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((client_uuid == null) ? 0 : client_uuid.hashCode());
        return result;
    }


    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        MultiTenantClientDTO other = (MultiTenantClientDTO) obj;

        // Two clients whose uuids are both null compare equal. Name, email, mobile, flags and
        // admin status are ignored.
        if (client_uuid == null) {
            if (other.client_uuid != null)
                return false;
        } else if (!client_uuid.equals(other.client_uuid))
            return false;

        return true;
    }

    /**
     * Returns the bare name, or null when client_name is unset.
     */
    public String toString() {
        return (client_name);
    }
}
