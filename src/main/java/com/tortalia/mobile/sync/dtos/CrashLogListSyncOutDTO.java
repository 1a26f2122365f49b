/*
 * Holds a batch of CrashLogLookUpDTO records in an IGenericList together with the Url they are
 * sent to. It has no behaviour beyond what DataObject supplies, and CRUDOperation defaults to "U".
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.io.DataObject;

@SuppressWarnings(value = {"unchecked"})
public class CrashLogListSyncOutDTO extends DataObject {

    private static final String TAG = "CrashLogListRequestDTO";
    public String CRUDOperation = "U";

    public final static String CLASS_NAME = CrashLogListSyncOutDTO.class.getName();

    private static final long serialVersionUID = 1L;
    public String Url;
    public IGenericList<CrashLogLookUpDTO> CrashLogList;
}
