package com.tortalia.mobile;

import com.tortalia.core.BuildInfo;

/**
 * Build facts of the mobile application: its ids, its servers and its data versions. The
 * application fills them when it starts.
 */
public class MobileBuildInfo extends BuildInfo {

	private static final long serialVersionUID = 1L;

	public String currentBuildId;
	public String currentBuildName;
	public String appVersion;
	public String vcsRevisionNumber;

	public String serverBaseUrl;
	public String serverApiBaseUrl;
	public String serverMqttBaseUrl;
	public String appPublishedStoreUrl;

	/**
	 * Data version of the build that ran before this one.
	 */
	public int previousAppDataVersion;
}
