/*
 * Holds a login sync reply: user_info, typed as the messenger package's UserDTO rather than this
 * package's, and an auth_token string.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.io.DataObject;

public class LoginSyncInDTO extends DataObject {

    private static final String TAG = LoginSyncInDTO.class.getSimpleName();
    private static final long serialVersionUID = 1L;
    public static final String CLASS_NAME = LoginSyncInDTO.class.getName();
    public String CRUDOperation = "U";

    public com.velrodor.messenger.sync.dtos.UserDTO user_info;
    public String auth_token;

}
