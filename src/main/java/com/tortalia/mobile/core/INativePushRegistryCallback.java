/*
 * Receives the device token once native push registration completes; it is passed to
 * IApplication.doNativePushRegister.
 */
package com.tortalia.mobile.core;

import com.tortalia.core.objectflavor.IVanilaObject;

public interface INativePushRegistryCallback extends IVanilaObject {
    void onDevicePushRegistrationComplete(String deviceToken);
}
