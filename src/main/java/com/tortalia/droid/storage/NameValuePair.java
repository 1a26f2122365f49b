/*
 * Carries one name and its value as two public string fields on a DataObject.
 */
package com.tortalia.droid.storage;

import com.tortalia.core.io.DataObject;

class NameValuePair extends DataObject {

    public final static String CLASS_NAME = "com.tortalia.droid.storage.NameValuePair";
    private final static long serialVersionUID = 1L;

    public String name;
    public String value;

}
