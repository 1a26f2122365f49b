/*
 * Formats an epoch time in milliseconds as an h:mm a time, the word YESTERDAY, or a dd/MM/yy date.
 * The choice comes from comparing the seconds between now and that time with today's
 * minutes-of-day in seconds.
 */
package com.tortalia.core.util;

import com.tortalia.core.IPlatformFactory;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.datatype.IDateTime;

public class AbsoluteOrRelativeDateFormatter {

	public String format(long epochTime){
		IPlatformFactory platform = PlatformFactoryLocator.getPlatformFactory();
		IDateTime dt = platform.newDateTime(epochTime);
		long diffInSeconds = platform.newDateTime().getDifferenceInSeconds(dt);
		int todayLowerBoundInSeconds = platform.newCalendar(null, null).getMinsOfTheDay()*60;
		int todayUpperBoundInSeconds = todayLowerBoundInSeconds + (24*60*60);
		String pattern="h:mm a";
		// Example: 600 minutes of the day gives bounds 36000 and 122400 seconds. A difference of
		// 50000 returns YESTERDAY, 200000 gives dd/MM/yy, and 1000 or exactly 36000 keeps h:mm a.
		if(diffInSeconds>todayLowerBoundInSeconds){
			if(diffInSeconds<todayUpperBoundInSeconds){
				return "YESTERDAY";
			}else{
				pattern="dd/MM/yy";
			}
		}
		return platform.newCalendar(dt, null).getDateTimeLabel(pattern);
	}
}
