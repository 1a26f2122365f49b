package com.tortalia.core;

/**
 * Date and time phrases for display, such as "5 minutes ago".
 */
public interface IDateTimeUtils {
	/**
	 * Describes time relative to now, abbreviated when abbreviate is set.
	 */
	String getRelativeTimeSpanString(long time, boolean abbreviate);

	/**
	 * Describes time relative to now, in units no smaller than minResolution (milliseconds); flags
	 * are the platform's format flags.
	 */
	String getRelativeTimeSpanString(long time, long now, long minResolution, int flags);
}
