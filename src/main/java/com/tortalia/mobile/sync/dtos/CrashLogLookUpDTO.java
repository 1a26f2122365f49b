/*
 * Holds one crash record: its creation time as a long, the stack trace text and the message. It
 * has fields only, and CRUDOperation defaults to "U".
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.io.DataObject;

@SuppressWarnings(value = {"unchecked"})
public class CrashLogLookUpDTO extends DataObject {

    private static final String TAG = "CrashLogLookUpDTO";
    public String CRUDOperation = "U";

    public final static String CLASS_NAME = CrashLogLookUpDTO.class.getName();

    private static final long serialVersionUID = 1L;

    public long CreatedDateTime;
    public String StackTrace;
    public String Message;
}
