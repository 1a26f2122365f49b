/*
 * Holds a user profile whose equals and hashCode depend on user_uuid alone. getDeltaUserDTO
 * compares a newer copy field by field through the fieldChange overloads and returns only what
 * changed. deepClone copies the profile fields and deep clones the image attachment.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.velrodor.messenger.sync.dtos.AttachmentDTO;

public class UserDTO extends DataObject implements ICloneableObject {

    private static final String TAG = UserDTO.class.getSimpleName();
    private static final long serialVersionUID = 1L;
    public static final String CLASS_NAME = UserDTO.class.getName();


    public static final int FEATURE_TRACK_ACCESS = 1;
    public static final int FEATURE_MESSENGER_ACCESS = 2;

    public String user_uuid;
    public String email;

    public String mobile;
    public String first_name;
    public String display_name;
    public AttachmentDTO image_attachment;
    public String status_message;

    public int app_feature_list;
    public long last_synced_datetime;
    public String CRUDOperation = "U";

    public UserConfigDTO configuration;


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only user_uuid feeds the hash, matching equals; a null uuid hashes to 31.
        result = prime * result + ((user_uuid == null) ? 0 : user_uuid.hashCode());
        return result;
    }

    @Override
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

    @Override
    public String toString() {
        return "UserDTO{" +
                "user_uuid='" + user_uuid + '\'' +
                ", email='" + email + '\'' +
                ", first_name='" + first_name + '\'' +
                '}';
    }

    /**
     * Returns a DTO holding only the fields that differ in the given user, or null if none differ.
     */
    public UserDTO getDeltaUserDTO(UserDTO newUserDTO){
        // The delta always carries this user's uuid; a null newUserDTO throws a
        // NullPointerException at the first comparison.
        UserDTO delta = new UserDTO();
        delta.user_uuid = this.user_uuid;
        boolean fieldChanged = false;
        // Example: old first_name "A" and new "A", old status_message null and new "Hi": only
        // status_message is set on the delta, which is returned with first_name still null.
        if(fieldChange(this.email, newUserDTO.email)){
            fieldChanged = true;
            delta.email = newUserDTO.email;
        }
        if(fieldChange(this.first_name, newUserDTO.first_name)){
            fieldChanged = true;
            delta.first_name = newUserDTO.first_name;
        }
        if(fieldChange(this.display_name, newUserDTO.display_name)){
            fieldChanged = true;
            delta.display_name = newUserDTO.display_name;
        }
        if(fieldChange(this.mobile, newUserDTO.mobile)){
            fieldChanged = true;
            delta.mobile = newUserDTO.mobile;
        }
        // This call resolves to the DataObject overload, which relies on isEqualsTo from
        // DataObject.
        if(fieldChange(this.image_attachment, newUserDTO.image_attachment)){
            fieldChanged = true;
            delta.image_attachment = newUserDTO.image_attachment;
        }
        // A field cleared to null lands in the delta as null, the same as an unchanged field;
        // app_feature_list, last_synced_datetime and configuration are never compared.
        if(fieldChange(this.status_message, newUserDTO.status_message)){
            fieldChanged = true;
            delta.status_message = newUserDTO.status_message;
        }

        delta.CRUDOperation = "U";
        // A null return means no compared field differed, so callers must check for null before
        // using the result.
        if(fieldChanged)
            return delta;
        else
            return null;
    }

    private boolean fieldChange(String oldValue, String newValue){
        // Reports a change when exactly one side is null, or when both are non-null and unequal.
        if (oldValue != null && newValue != null && oldValue.equals(newValue)) {
            return false;
        }else if (oldValue == null && newValue == null) {
            return false;
        }else
            return true;
    }

    private boolean fieldChange(int oldValue, int newValue){
        return ((oldValue != newValue ? true : false));
    }

    private boolean fieldChange(DataObject oldValue, DataObject newValue){
        if (oldValue == null) {
            // With no old value, a change exists only if a new value was given.
            return newValue != null;
        }
        return (oldValue.isEqualsTo(newValue)) ? false : true;

    }

    @Override
    public UserDTO deepClone() {
        UserDTO userDTO = new UserDTO();
        userDTO.user_uuid = this.user_uuid;
        userDTO.email = this.email;
        userDTO.first_name = this.first_name;
        userDTO.display_name = this.display_name;
        userDTO.mobile = this.mobile;
        // The attachment is deep cloned while the Strings are shared; app_feature_list,
        // last_synced_datetime and configuration are not copied, and CRUDOperation keeps its "U"
        // default.
        userDTO.image_attachment = this.image_attachment != null ? this.image_attachment.deepClone() : null;
        userDTO.status_message = this.status_message;

        return userDTO;
    }
}
