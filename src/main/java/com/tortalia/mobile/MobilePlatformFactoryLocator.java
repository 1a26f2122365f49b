/*
 * Holds the process-wide mobile platform factory in a static field, and getMobilePlatformFactory
 * returns null until setMobilePlatformFactory has been called.
 */
package com.tortalia.mobile;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.objectflavor.VanilaObject;

public class MobilePlatformFactoryLocator extends VanilaObject {
    private static IMobilePlatformFactory sMobilePlatformFactory = null;

    public static void setMobilePlatformFactory(IMobilePlatformFactory mobilePlatformFactory) {
        sMobilePlatformFactory = mobilePlatformFactory;
        // The same instance is also registered with the core locator, so code that only knows the
        // core factory type gets this factory.
        PlatformFactoryLocator.setPlatformFactory(sMobilePlatformFactory);
    }

    public static IMobilePlatformFactory getMobilePlatformFactory() {
        return sMobilePlatformFactory;
    }
}
