/*
 * Process-wide singleton that makes calendars either with a null time zone (system mode) or with a
 * zone named GMT+5:30 (source mode, the default). The mode is one shared field read by every
 * newCalendar overload, so resolveTo affects all callers from then on.
 */
package com.velrodor.falcontrack.util;

import com.tortalia.core.IPlatformFactory;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.datatype.ICalendar;
import com.tortalia.core.datatype.IDateTime;
import com.tortalia.core.locale.ITimeZone;
import com.tortalia.mobile.MobilePlatformFactoryLocator;

public class CalendarResolver {

	public final static int RESOLVE_TO_SOURCE = 0;
	public final static int RESOLVE_TO_SYSTEM = 1;

	
	private int resolveMode = RESOLVE_TO_SOURCE;
	private static CalendarResolver instance = new CalendarResolver();
	
	
	public static CalendarResolver getInstance() {
		return instance;
	}
	
	
	/**
	 * Values above RESOLVE_TO_SYSTEM are reset to source, so 5 becomes 0. Negative values are kept
	 * but still act as source, since each overload only tests for RESOLVE_TO_SYSTEM.
	 */
	public void resolveTo(int mode) {
		resolveMode = mode;
		if(resolveMode > RESOLVE_TO_SYSTEM) {
			resolveMode = RESOLVE_TO_SOURCE;
		}
	}
	

	public ICalendar newCalendar() {
		if(RESOLVE_TO_SYSTEM == resolveMode) {
			// Passes null for both date and zone, leaving both to the mobile factory; the other
			// overloads go through the core platform factory instead.
			return MobilePlatformFactoryLocator.getMobilePlatformFactory().newCalendar(null, null);
		}
		else {
			ITimeZone tz = PlatformFactoryLocator.getPlatformFactory().newTimeZone("GMT+5:30", 330);  // TODO . remove static ref from here
			return MobilePlatformFactoryLocator.getMobilePlatformFactory().newCalendar(null, tz);
		}
	}


	public ICalendar newCalendar(long timeInMillisecs) {
		if(RESOLVE_TO_SYSTEM == resolveMode) {
			IPlatformFactory platformFactory = PlatformFactoryLocator.getPlatformFactory();
			return platformFactory.newCalendar(platformFactory.newDateTime(timeInMillisecs), null);
		}
		else {
			IPlatformFactory platformFactory = PlatformFactoryLocator.getPlatformFactory();
			ITimeZone tz = platformFactory.newTimeZone("GMT+5:30", 330);  // TODO . remove static ref from here
			return platformFactory.newCalendar(platformFactory.newDateTime(timeInMillisecs), tz);
		}
	}

	
	public ICalendar newCalendar(IDateTime initialDate) {
		if(RESOLVE_TO_SYSTEM == resolveMode) {
			return PlatformFactoryLocator.getPlatformFactory().newCalendar(initialDate, null);
		}
		else {
			IPlatformFactory platformFactory = PlatformFactoryLocator.getPlatformFactory();
			ITimeZone tz = platformFactory.newTimeZone("GMT+5:30", 330);  // TODO . remove static ref from here
			return platformFactory.newCalendar(initialDate, tz);
		}
	}
}
