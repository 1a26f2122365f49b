package com.tortalia.core;

import com.tortalia.core.objectflavor.VanilaObject;

/**
 * Facts about the platform the code runs on. The platform factory fills a subclass with them.
 */
public class PlatformInfo extends VanilaObject {

	private static final long serialVersionUID = 1L;
}
