/*
 * Carries a registration_id string and the url it goes to. It has fields only, and CRUDOperation
 * defaults to "U".
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.io.DataObject;

@SuppressWarnings(value = {"unchecked"})
public class GcmRegistrySyncOutDTO extends DataObject {

    private static final String TAG = "GcmRegistrySyncDTO";
    public String CRUDOperation = "U";

    public final static String CLASS_NAME = GcmRegistrySyncOutDTO.class.getName();

    private static final long serialVersionUID = 1L;

    public String registration_id;
    public String url;
}
