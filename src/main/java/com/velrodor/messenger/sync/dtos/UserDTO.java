/*
 * Represents a user profile with contact details, roles, image, configuration and a feature bit
 * set, identified by user_uuid alone in equals and hashCode. getDeltaUserDTO compares selected
 * fields against another instance through the fieldChange overloads. It builds a sparse update
 * object carrying only the differing values, or returns null when none differ. deepClone copies
 * the profile fields into a new instance.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.ICloneableObject;

public class UserDTO extends DataObject implements ICloneableObject {
    public static final String CLASS_NAME = "com.velrodor.messenger.sync.dtos.UserDTO";
    private static final String TAG = "UserDTO";

    private static final long serialVersionUID = 1L;
    public String user_uuid;
    public String email;
    public String first_name;
    public String last_name;
    public String display_name;
    public String CRUDOperation;
    public String mobile;
    public IGenericList<UserRoleDTO> role_list;
    public AttachmentDTO image_attachment;
    public String status_message;

    public UserConfigDTO configuration;

    /**
     * Single-bit flags for app_feature_list; both features together give 1|2 = 3.
     */
    public static final int FEATURE_TRACK_ACCESS = 0x00000001;
    public static final int FEATURE_MESSENGER_ACCESS = 0x00000002;
    public int app_feature_list;

    /**
     * transient, so this timestamp is not written by Java serialization and reads back as 0.
     */
    public transient long last_synced_datetime;

    public UserDTO() {
        super();
        CRUDOperation = "U";
    }


    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes user_uuid alone, matching equals; a null uuid gives 31*1+0 = 31.
        result = prime * result + ((user_uuid == null) ? 0 : user_uuid.hashCode());
        return result;
    }


    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UserDTO other = (UserDTO) obj;
        if (user_uuid == null) {
            if (other.user_uuid != null)
                return false;
        } else if (!user_uuid.equals(other.user_uuid))
            return false;
        return true;

    }

    public String toString() {
        return "UserDTO{" +
                "user_uuid='" + user_uuid + '\'' +
                ", email='" + email + '\'' +
                ", first_name='" + first_name + '\'' +
                '}';
    }

    /**
     * Copies user_uuid into the delta. For each compared field that differs, it takes origDTO's
     * value, not this object's. last_name, role_list and app_feature_list are not compared, and
     * origDTO must be non-null. For example, email "a" here and "b" in origDTO gives a delta with
     * email "b", CRUDOperation "U" and the other fields null.
     */
    public UserDTO getDeltaUserDTO(UserDTO origDTO) {

        boolean isDelta = false;

        UserDTO delta = new UserDTO();

        delta.user_uuid = this.user_uuid;

        if (fieldChange(this.email, origDTO.email)) {
            delta.email = origDTO.email;
            isDelta = true;
        }

        if (fieldChange(this.first_name, origDTO.first_name)) {
            delta.first_name = origDTO.first_name;
            isDelta = true;
        }

        if (fieldChange(this.display_name, origDTO.display_name)) {
            delta.display_name = origDTO.display_name;
            isDelta = true;
        }

        if (fieldChange(this.mobile, origDTO.mobile)) {
            delta.mobile = origDTO.mobile;
            isDelta = true;
        }

        if (fieldChange(this.image_attachment, origDTO.image_attachment)) {
            delta.image_attachment = origDTO.image_attachment;
            isDelta = true;
        }

        if (fieldChange(this.status_message, origDTO.status_message)) {
            delta.status_message = origDTO.status_message;
            isDelta = true;
        }

        if (fieldChange(this.configuration, origDTO.configuration)) {
            delta.configuration = origDTO.configuration;
            isDelta = true;
        }

        // Set on every delta, though the delta is returned only when isDelta is true.
        delta.CRUDOperation = "U";

        if (isDelta) {
            return delta;
        }
        return null;

    }

    /**
     * A null paired with a non-null counts as a change, and two nulls do not. So (null, "x") gives
     * true, and ("x", "x") gives false.
     */
    private boolean fieldChange(String thisProp, String otherProp) {
        if (thisProp != null && otherProp != null && thisProp.equals(otherProp))
            return false;
        else if (thisProp == null && otherProp == null)
            return false;
        else
            return true;
    }

    private boolean fieldChange(int thisProp, int otherProp) {
        if (thisProp != otherProp)
            return true;
        else
            return false;
    }

    /**
     * If either side is null, a change is reported unless both are null. Otherwise the comparison
     * is handed to DataObject.isEqualsTo.
     */
    private boolean fieldChange(DataObject thisProp, DataObject otherProp) {
        if (thisProp == null || otherProp == null)
            return thisProp != otherProp;
        if (thisProp.isEqualsTo(otherProp))
            return false;
        else
            return true;
    }

    /**
     * image_attachment is deep-copied, and the strings are shared because they are immutable.
     * role_list and configuration stay unset in the copy.
     */
    public UserDTO deepClone() {
        UserDTO cloned = new UserDTO();
        cloned.user_uuid = this.user_uuid;
        cloned.email = this.email;
        cloned.first_name = this.first_name;
        cloned.last_name = this.last_name;
        cloned.display_name = this.display_name;
        cloned.mobile = this.mobile;
        // A null image stays null instead of being cloned.
        cloned.image_attachment = this.image_attachment != null ? this.image_attachment.deepClone() : null;
        cloned.status_message = this.status_message;
        return cloned;
    }

}
