/*
 * Describes one notification action: an action string, an optional native class name to launch,
 * and a parameter map.
 */
package com.tortalia.mobile.core;

import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.objectflavor.VanilaObject;

public class VanilaNotificationAction extends VanilaObject {
    public String action;
    public String optionalNativeClassToLaunch;
    public IGenericMap<String, Object> params;

}
