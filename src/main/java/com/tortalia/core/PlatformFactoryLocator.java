package com.tortalia.core;

import com.tortalia.core.objectflavor.VanilaObject;

/**
 * Holds the platform factory that core code uses. MobilePlatformFactoryLocator sets it.
 */
public class PlatformFactoryLocator extends VanilaObject {

	private static final long serialVersionUID = 1L;

	private static volatile IPlatformFactory sPlatformFactory = null;

	public static void setPlatformFactory(IPlatformFactory platformFactory) {
		sPlatformFactory = platformFactory;
	}

	/**
	 * Null until setPlatformFactory has been called.
	 */
	public static IPlatformFactory getPlatformFactory() {
		return sPlatformFactory;
	}
}
