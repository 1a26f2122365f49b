package com.tortalia.core.datatype;

import com.tortalia.core.locale.ITimeZone;
import com.tortalia.core.objectflavor.ICloneableObject;

/**
 * An Interface to provide calendar features
 
 *
 */
public interface ICalendar extends ICloneableObject {

	/**
	 * 
	 * @return maximum supported year
	 */
	public int getMaximumSupportedYear();

	/**
	 * 
	 * @return dateTime instance of <it>IDateTime</it>
	 */
	public IDateTime getDateTime();

	/**
	 * 
	 * @param dateFormat date format pattern
	 * @return dateTime label in the given format
	 */
	public String getDateTimeLabel(String dateFormat);

	/**
	 * 
	 * @return dateTime in milli seconds
	 */
	public long getDateTimeMillis();

	/**
	 * 
	 * @return date without compensating time
	 */
	public IDateTime getDateWithOutTime();

	/**
	 * 
	 * @return <code>dd</code> day of month field, 01 through 31.
	 */
	public int getDayOfMonth();

	/**
	 * 
	 * @return day of week
	 */
	public int getDayOfWeek();

	/**
	 * 
	 * @return <code>DDD</code> day of year field, 1 through the number of days in the year.
	 */
	public int getDayOfYear();

	/**
	 * 
	 * @return last date of this week
	 */
	public IDateTime getEndDateTimeOfWeek();

	/**
	 * 
	 * @return mins of day
	 */
	public int getMinsOfTheDay();

	/**
	 * 
	 * @return <code>MM</code> Month of year field
	 */
	public int getMonth();

	/**
	 * 
	 * @return seconds of day
	 */
	public int getSecondsOfTheDay();

	/**
	 * 
	 * @return start date of this month
	 */
	public IDateTime getStartDateTimeOfMonth();

	/**
	 * 
	 * @return the starting date of this week
	 */
	public IDateTime getStartDateTimeOfWeek();
	
	/**
	 * Pairs with setTimeZone.
	 */
	public ITimeZone getTimeZone();
	
	/**
	 * 
	 * @return total days in this month
	 */
	public int getTotalDaysInMonth();
	
	
	
	/**
	 * 
	 * @return <code>ww</code> Week number of year field
	 */
	public int getWeekOfYear();

	/**
	 * 
	 * @return <code>yyyy</code> Year field
	 */
	public int getYear();

	/**
	 * Setters return an ICalendar, so calls can be chained, as in
	 * setYear(y).setMonth(m).setDayOfMonth(d).
	 */
	public ICalendar setDayOfMonth(int day);

	/**
	 * 
	 * @param h hours field
	 */
	public ICalendar setHoursIn24HrFormat(int h);

	/**
	 * 
	 * @param min mins field
	 */
	public ICalendar setMinutes(int min);

	/**
	 * 
	 * @param month month field
	 */
	public ICalendar setMonth(int month);

	/**
	 * 
	 * @param seconds seconds field
	 */
	public ICalendar setSeconds(int seconds);

	/**
	 * Returns an ICalendar so this call can be chained with the other setters.
	 */
	public ICalendar setYear(int year);

	/**
	 * 
	 * @param date a string of date from the given format
	 * @param pattern format of the date string
	 */
	public ICalendar setDateTimeLabelWithPattern(String date, String pattern);

	/**
	 * 
	 * @param dateTime dateTime using the default time zone
	 */
	public ICalendar setDateTime(IDateTime dateTime);

	/**
	 * Returns an ICalendar so the zone can be set within a chain of setters.
	 */
	public ICalendar setTimeZone(ITimeZone timeZone);

	/**
	 * 
	 * @return current calendar Object while setting the millis
	 */
	public ICalendar setDateTimeMillis(long timeMillis);
	
	
	/**
	 * Adds the given number of days and returns an ICalendar for chaining.
	 */
	public ICalendar addDaysOfMonth(int days);
	
	/**
	 * Adds the given number of months and returns an ICalendar for chaining.
	 */
	public ICalendar addMonthsOfYear(int months);
	
	/**
	 * Adds the given number of days of the year and returns an ICalendar for chaining.
	 */
	public ICalendar addDaysOfYear(int days);

}
