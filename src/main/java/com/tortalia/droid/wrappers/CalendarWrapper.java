/*
 * Adapts a java.util.Calendar to the ICalendar interface and pairs it with a TimeZoneWrapper. That
 * wrapper's Olson id or GMT offset string sets the zone used for field arithmetic, formatting and
 * parsing. Instants enter and leave as epoch milliseconds, so DateTimeWrapper objects are built on
 * the way out and read on the way in. Mutators change the one shared calendar in place and return
 * this for chaining, while the week and month boundary getters work on clones and leave it
 * untouched. The constructor applies the zone before the instant, so the instant is laid out in
 * the chosen zone.
 */
package com.tortalia.droid.wrappers;

import android.text.TextUtils;

import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.datatype.ICalendar;
import com.tortalia.core.datatype.IDateTime;
import com.tortalia.core.locale.ITimeZone;
import com.tortalia.core.objectflavor.CloneableObject;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.tortalia.core.objectflavor.IComparableObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarWrapper extends CloneableObject implements ICalendar {

	private static final long serialVersionUID = -5020237714763540321L;
	/**
	 * Starts at the current time in the device's default zone; the constructor then replaces the
	 * zone and, when given a date, the instant.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Not null once the constructor has run, because setTimeZone replaces a null or empty zone
	 * with a platform one.
	 */
	private TimeZoneWrapper timeZone;

	/**
	 * A null dateTime keeps the current time set by the field initializer.
	 */
	public CalendarWrapper(IDateTime dateTime, ITimeZone timeZone) {
		setTimeZone(timeZone);
		if(dateTime != null) {
			this.calendar.setTimeInMillis(dateTime.getTimeInMilliseconds());
		}
	}

	@Override
	public CalendarWrapper addDaysOfMonth(int days) {
		// Calendar.add carries overflow into larger fields, e.g. adding 5 days to the 30th of a
		// 31-day month gives 35 - 31, the 4th of the next month.
		this.calendar.add(Calendar.DAY_OF_MONTH, days);
		return this;
	}
	
	@Override
	public CalendarWrapper addDaysOfYear(int days) {
		this.calendar.add(Calendar.DAY_OF_YEAR, days);
		return this;
	}
	
	@Override
	public CalendarWrapper addMonthsOfYear(int months) {
		this.calendar.add(Calendar.MONTH, months);
		return this;
	}
	
	@Override
	public IDateTime getDateTime() {
		return new DateTimeWrapper(this.calendar.getTimeInMillis());
	}
	
	@Override
	public ICalendar setDateTimeMillis(long milliseconds) {
		this.calendar.setTimeInMillis(milliseconds);
		return this;
	}
	
	@Override
	public long getDateTimeMillis() {
		return this.calendar.getTimeInMillis();
	}
	
	@Override
	public String getDateTimeLabel(String pattern) {
		
		// The pattern follows SimpleDateFormat with the US locale, so month and day names are
		// English whatever the device locale; an empty zone id falls back to the device default
		// zone.
		TimeZone aTimeZone = null;
		if(TextUtils.isEmpty(this.timeZone.getOlsonIdOrGmtOffset())) {
			aTimeZone = TimeZone.getDefault();
		} else {
			aTimeZone = TimeZone.getTimeZone(this.timeZone.getOlsonIdOrGmtOffset());
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
		dateFormat.setTimeZone(aTimeZone);

		Date date = new Date();
		date.setTime(getDateTime().getTimeInMilliseconds());
		return dateFormat.format(date);
	}
	
	@Override
	public IDateTime getDateWithOutTime() {
		
        // Works on a clone so the wrapped calendar keeps its time; the result is midnight of the
        // same day in the wrapper's zone.
        Calendar calendar = (Calendar) this.calendar.clone();
        //Set the time part.
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.AM_PM,  Calendar.AM);
        // HOUR_OF_DAY is set after AM_PM and so decides the hour, giving 0 rather than a 12-hour
        // value.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        
        return new DateTimeWrapper(calendar.getTimeInMillis());
	}
	
	@Override
	public int getDayOfMonth() {
		return this.calendar.get(Calendar.DATE);
	}
	
	@Override
	public int getDayOfWeek() {
		// Uses Calendar numbering: 1 for Sunday through 7 for Saturday.
		return this.calendar.get(Calendar.DAY_OF_WEEK);
	}
	
	@Override
	public int getDayOfYear() {
		return this.calendar.get(Calendar.DAY_OF_YEAR);
	}
	
	@Override
	public IDateTime getEndDateTimeOfWeek() {

        Calendar calendar = (Calendar) this.calendar.clone();
        calendar.setTimeInMillis(getDateWithOutTime().getTimeInMilliseconds());
		// Example with Sunday as the first day (1): 1 + 6 = 7 selects Saturday of the same week,
		// the next day is Sunday midnight, and subtracting 1000 ms gives Saturday 23:59:59.000.
		calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek() + 6);
		
		calendar.add(Calendar.DATE, 1);    //Get the first moment of the first day of the NEXT week. Subtract one second to get the last second of this week.
        calendar.setTimeInMillis(calendar.getTimeInMillis() - 1000);

		return new DateTimeWrapper(calendar.getTimeInMillis());
	}
	
	@Override
	public int getMaximumSupportedYear() {		
		return this.calendar.getActualMaximum(Calendar.YEAR );
	}
	
	@Override
	public int getMinsOfTheDay() {
		
		// Example: at 02:15 the result is 2 * 60 + 15 = 135.
		return this.calendar.get(Calendar.HOUR_OF_DAY)*60 + this.calendar.get(Calendar.MINUTE);
	}
	
	@Override
	public int getMonth() {
		// Zero-based, as in Calendar: January is 0 and December is 11.
		return this.calendar.get(Calendar.MONTH);
	}
	
	@Override
	public int getSecondsOfTheDay() {
		// Builds on getMinsOfTheDay: at 02:15:30 the result is 135 * 60 + 30 = 8130.
		return this.calendar.get(Calendar.SECOND) + this.getMinsOfTheDay() * 60;
	}
	
	@Override
	public IDateTime getStartDateTimeOfMonth() {
		Calendar calendar = (Calendar) this.calendar.clone();
        calendar.setTimeInMillis(getDateWithOutTime().getTimeInMilliseconds());
		// Runs after the time was cleared, so the result is midnight on day 1 of the current
		// month.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        return new DateTimeWrapper(calendar.getTimeInMillis());
	}
	
	@Override
	public IDateTime getStartDateTimeOfWeek() {
        Calendar calendar = (Calendar) this.calendar.clone();
        calendar.setTimeInMillis(getDateWithOutTime().getTimeInMilliseconds());
		// Moves to the calendar's first weekday within the current week and keeps the midnight
		// time.
		calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
		
		return new DateTimeWrapper(calendar.getTimeInMillis());
	}
	
	@Override
	public ITimeZone getTimeZone() {
		return this.timeZone;
	}
	
	@Override
	public int getTotalDaysInMonth() {
		// Actual length of the current month, e.g. 29 for a leap-year February.
		return this.calendar.getActualMaximum(Calendar.DATE);
	}
	
	@Override
	public int getWeekOfYear() {
		return this.calendar.get(Calendar.WEEK_OF_YEAR);
	}
	
	@Override
	public int getYear() {
		return this.calendar.get(Calendar.YEAR);
	}
	
	@Override
	public CalendarWrapper setDateTime(IDateTime dateTime) {
		if(dateTime != null) {
			this.calendar.setTimeInMillis(dateTime.getTimeInMilliseconds());
		}
		return this;
	}
	
	@Override
	public CalendarWrapper setDateTimeLabelWithPattern(String dateTimeLabel, String pattern) {
		
		TimeZone aTimeZone = null;
		if(TextUtils.isEmpty(this.timeZone.getOlsonIdOrGmtOffset())) {
			aTimeZone = TimeZone.getDefault();
		} else {
			aTimeZone = TimeZone.getTimeZone(this.timeZone.getOlsonIdOrGmtOffset());
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
		dateFormat.setTimeZone(aTimeZone);

		DateTimeWrapper dateTime = null;
		try {
			// On a ParseException dateTime stays null, and setDateTime ignores null, so the
			// calendar keeps its previous instant.
			Date date = dateFormat.parse(dateTimeLabel);
			dateTime = new DateTimeWrapper(date.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}	
		setDateTime(dateTime);
		return this;
	}
	
	
	@Override
	public CalendarWrapper setDayOfMonth(int dayOfMonth) {
		// Calendar is lenient by default, so out-of-range values roll over, e.g. 32 in January
		// becomes February 1.
		this.calendar.set(Calendar.DATE, dayOfMonth);
		return this;
	}

	@Override
	public CalendarWrapper setHoursIn24HrFormat(int hoursIn24HrFormat) {
		this.calendar.set(Calendar.HOUR_OF_DAY, hoursIn24HrFormat);
		return this;
	}
	
	@Override
	public CalendarWrapper setMinutes(int minutes) {
		
		// Takes minutes since midnight, not minute of the hour: 135 becomes hour 2, minute 15.
		int hours = minutes / 60;
		minutes = minutes % 60;
		
		this.calendar.set(Calendar.HOUR_OF_DAY, hours);
		this.calendar.set(Calendar.MINUTE, minutes);
		return this;
	}
	
	@Override
	public CalendarWrapper setMonth(int month) {
		this.calendar.set(Calendar.MONTH, month);
		return this;
	}
	
	@Override
	public CalendarWrapper setSeconds(int seconds) {
		this.calendar.set(Calendar.SECOND, seconds);
		return this;
	}
	
	@Override
	public CalendarWrapper setTimeZone(ITimeZone timeZone) {
		// The cast requires the platform's TimeZoneWrapper; any other ITimeZone implementation
		// fails with ClassCastException.
		this.timeZone = (TimeZoneWrapper) timeZone;
		if(this.timeZone == null || TextUtils.isEmpty(this.timeZone.getOlsonIdOrGmtOffset())) {
			// A null zone or one with an empty id is replaced by the platform factory's zone built
			// from null and 0, so this.timeZone itself is not null afterwards.
			this.timeZone = (TimeZoneWrapper) PlatformFactoryLocator.getPlatformFactory().newTimeZone(null, 0);
		}
		
		//Keep the same instant after switching the time zone.
		long aTime= this.calendar.getTimeInMillis();
		TimeZone aTimeZone =TimeZone.getTimeZone(this.timeZone.getOlsonIdOrGmtOffset()); 
		this.calendar.setTimeZone(aTimeZone);
		this.calendar.setTimeInMillis(aTime);
		
		return this;
	}
	
	@Override
	public CalendarWrapper setYear(int year) {
		this.calendar.set(Calendar.YEAR, year);
		return this;
	}
	
	@Override
	public ICloneableObject deepClone() {
		// Passes the same TimeZoneWrapper instance, so the clone shares it while getting its own
		// Calendar.
		return new CalendarWrapper(getDateTime(), this.timeZone);
	}

	@Override
	public boolean isEqualsTo(IComparableObject obj) {
	    if (this == obj)
	        return true;
	    if (obj == null)
	        return false;
	    if (getClass() != obj.getClass())
	        return false;
		CalendarWrapper other = (CalendarWrapper) obj;
	    // Calendar.equals compares the instant and calendar parameters such as zone and first day
	    // of week, so the same instant in two zones compares unequal.
	    if (this.calendar == null) {
	        if (other.calendar != null)
	            return false;
	    } else if (!this.calendar.equals(other.calendar))
	        return false;
	    if (this.timeZone == null) {
	        if (other.timeZone != null)
	            return false;
	    } else if (!this.timeZone.equals(other.timeZone))
	        return false;
		return true;
	}

	@Override
	public int hashOfObject() {
	    final int prime = 31;
	    int result = 1;
	    // Hashes the same two fields that isEqualsTo compares, so equal wrappers hash alike.
	    result = prime * result + ((this.calendar == null) ? 0 : this.calendar.hashCode());
	    result = prime * result + ((this.timeZone == null) ? 0 : this.timeZone.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "CalendarWrapper [mCalendar=" + this.calendar + ", mTimeZone="
				+ this.timeZone + "]";
	}

}
