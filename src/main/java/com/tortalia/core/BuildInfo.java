package com.tortalia.core;

import com.tortalia.core.objectflavor.VanilaObject;

/**
 * Facts about the running build. The application fills it at start-up.
 */
public class BuildInfo extends VanilaObject {

	private static final long serialVersionUID = 1L;

	public static final int BUILD_TYPE_RELEASE = 0;
	public static final int BUILD_TYPE_DEBUG = 1;

	/**
	 * One of the BUILD_TYPE_ codes. It starts as release, so nothing is logged until the
	 * application says otherwise.
	 */
	public int buildType = BUILD_TYPE_RELEASE;

	/**
	 * Version of the data layout this build reads and writes.
	 */
	public int currentAppDataVersion;

	public boolean isDebugBuild() {
		return buildType == BUILD_TYPE_DEBUG;
	}
}
