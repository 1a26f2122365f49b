package com.tortalia.mobile;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.tortalia.core.PlatformInfo;

/**
 * The device and its screen, read once when the platform factory first asks for it. The
 * application must already be set on the factory, since the device identifier is read through it.
 */
public class MobilePlatformInfo extends PlatformInfo {

	private static final long serialVersionUID = 1L;

	public String osName;
	public String osVersion;
	public String deviceIdentifier;

	public int deviceWidthInPx;
	public int deviceHeightInPx;

	/**
	 * Pixels per density-independent pixel, e.g. 2.625, so dp * deviceResolutionDpi gives px.
	 */
	public float deviceResolutionDpi;

	/**
	 * Screen height in density-independent pixels.
	 */
	public float deviceHeightInDpi;

	/**
	 * Width x height in px, e.g. "1080x1920".
	 */
	public String deviceResolution;

	public MobilePlatformInfo() {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		osName = "Android";
		osVersion = Build.VERSION.RELEASE;
		deviceWidthInPx = metrics.widthPixels;
		deviceHeightInPx = metrics.heightPixels;
		deviceResolutionDpi = metrics.density;
		deviceHeightInDpi = metrics.heightPixels / metrics.density;
		deviceResolution = deviceWidthInPx + "x" + deviceHeightInPx;

		Context context = (Context) MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication();
		deviceIdentifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getDeviceMakeModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
