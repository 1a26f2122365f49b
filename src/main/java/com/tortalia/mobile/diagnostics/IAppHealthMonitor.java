/*
 * Single-method monitor, obtained through the mobile factory's getAppHealthMonitor.
 */
package com.tortalia.mobile.diagnostics;

import com.tortalia.core.objectflavor.IVanilaObject;

public interface IAppHealthMonitor extends IVanilaObject {
    void dumpAppHealthState();
}
