/*
 * Time zone contract pairing an Olson id or GMT offset label with an offset in minutes,
 * deep-cloneable, and able to render an offset as a GMT plus-or-minus HH:MM label.
 */
package com.tortalia.core.locale;

import com.tortalia.core.objectflavor.ICloneableObject;

public interface ITimeZone extends ICloneableObject {
	String getOlsonIdOrGmtOffset();
	int getTimeZoneOffsetInMins();
	void setTimeZoneIdFor(String olsonid, int timeZoneOffsetInMinutes);
	String getTimeZoneOffsetInGMTPlusOrMinusHHColonMMFor(int millis);
	ITimeZone getUserTimeZone();
	boolean isOlsonIdAvailable(String olsonId);
}
