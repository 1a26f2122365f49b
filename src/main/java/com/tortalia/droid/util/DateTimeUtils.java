package com.tortalia.droid.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.tortalia.core.IDateTimeUtils;
import com.tortalia.mobile.MobilePlatformFactoryLocator;

/**
 * IDateTimeUtils over android.text.format.DateUtils.
 */
public class DateTimeUtils implements IDateTimeUtils {

	/**
	 * DateUtils' form relative to now: the time of day for today ("9:20 AM"), else the date
	 * ("May 29"); with the preposition flag set, "at 9:20 AM" or "on May 29". It reads the
	 * application's resources.
	 */
	@Override
	public String getRelativeTimeSpanString(long time, boolean withPreposition) {
		Context context = (Context) MobilePlatformFactoryLocator.getMobilePlatformFactory().getApplication();
		return DateUtils.getRelativeTimeSpanString(context, time, withPreposition).toString();
	}

	/**
	 * For example "5 min. ago" or "in 2 days"; flags are DateUtils' FORMAT_ flags.
	 */
	@Override
	public String getRelativeTimeSpanString(long time, long now, long minResolution, int flags) {
		return DateUtils.getRelativeTimeSpanString(time, now, minResolution, flags).toString();
	}
}
