/*
 * Resolves a java.util.TimeZone from either a zone ID or a signed minute offset, and keeps the
 * resolved ID and the current offset in minutes. The constructor and setTimeZoneIdFor both go
 * through applyTimeZone, which picks the zone and then recomputes both cached values from it. A
 * static map shared by all instances caches the "GMT±HH:MM" strings built from minute offsets.
 * Equality and hashing use the resolved ID, the zone's ID and the minute offset.
 */
package com.tortalia.droid.wrappers;

import android.annotation.SuppressLint;

import com.tortalia.core.locale.ITimeZone;
import com.tortalia.core.objectflavor.CloneableObject;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.tortalia.core.objectflavor.IComparableObject;

import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class TimeZoneWrapper extends CloneableObject implements ITimeZone {

	private static final long serialVersionUID = -8261536855273335435L;

	public TimeZoneWrapper(String olsonIdOrGmt, int timeZoneOffsetInMins) {
		super();
		applyTimeZone(olsonIdOrGmt, timeZoneOffsetInMins);
	}
	
	/**
	 * Holds mTimeZone's own ID after resolution, which may differ from the string passed in, e.g.
	 * a "GMT+05:30" string built from an offset.
	 */
	private String mResolvedOlsonIdOrGmtOffset;
	
	/**
	 * Static, so one cache keyed by signed minute offset serves every instance.
	 */
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, String> mOffSetStrings = new HashMap<Integer, String>();
	
	/**
	 * Null ID with zero offset means the device default; a "GMT" prefix or an ID the platform
	 * recognises is used as given; anything else, including an unrecognised ID, is replaced by a
	 * zone built from the minute offset.
	 */
	private void applyTimeZone(String olsonIdOrGmt, int timeZoneOffsetInMins) {
		if (olsonIdOrGmt == null && timeZoneOffsetInMins == 0) {
			this.mTimeZone = TimeZone.getDefault();
		} else if (olsonIdOrGmt != null
				&& (olsonIdOrGmt.startsWith("GMT") || isOlsonIdAvailable(olsonIdOrGmt))) {
			mTimeZone = TimeZone.getTimeZone(olsonIdOrGmt);
		} else {
			mTimeZone = TimeZone.getTimeZone(getTimeZoneOffsetInGMTPlusOrMinusHHColonMMFor(timeZoneOffsetInMins));
		}

		mResolvedOlsonIdOrGmtOffset = mTimeZone.getID();
		// The offset is read from the resolved zone at the current instant, so it includes
		// daylight saving and can differ from the argument: 19,800,000 ms divided by 60,000 gives
		// 330.
		mTimeZoneOffsetInMins = mTimeZone.getOffset(new Date().getTime()) / (60 * 1000);
	}

	@Override
	public String getTimeZoneOffsetInGMTPlusOrMinusHHColonMMFor(int timeZoneOffsetInMins) {
		// Convert number to GMT+HH:MM format with '+'/'-' sign, Example: GMT+05:30
		String cachedString = mOffSetStrings.get(timeZoneOffsetInMins);
		if (cachedString == null) {
			int timeZoneOffsetPositive = Math.abs(timeZoneOffsetInMins);
			int offsetHH = Math.abs(timeZoneOffsetPositive) / 60;
			int offsetMM = timeZoneOffsetPositive % 60;
			cachedString = "GMT" + ((timeZoneOffsetInMins < 0) ? '-' : '+')
					+ ((offsetHH < 10) ? "0" + offsetHH : String.valueOf(offsetHH)) + ":"
					+ ((offsetMM < 10) ? "0" + offsetMM : String.valueOf(offsetMM));
			mOffSetStrings.put(timeZoneOffsetInMins, cachedString);
		}
		return cachedString;
	}

	@Override
	public boolean isOlsonIdAvailable(String timeZoneId) {
		// TimeZone.getTimeZone falls back to GMT for IDs it does not know, so a GMT or UTC result
		// is treated as not available; the IDs "GMT" and "UTC" themselves are also reported as
		// unavailable.
		TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
		return (!timeZone.getID().equalsIgnoreCase("GMT") && !timeZone.getID()
				.equalsIgnoreCase("UTC"));
	}

	@Override
	public String getOlsonIdOrGmtOffset() {
		return mResolvedOlsonIdOrGmtOffset;
	}

	private int mTimeZoneOffsetInMins;

	@Override
	public int getTimeZoneOffsetInMins() {
		return mTimeZoneOffsetInMins;
	};
	
	private TimeZone mTimeZone;

	@Override
	public ITimeZone getUserTimeZone() {
		// Builds a new wrapper with a null ID and zero offset, which applyTimeZone maps to the
		// device default zone.
		return new TimeZoneWrapper(null, 0);
	}

	@Override
	public void setTimeZoneIdFor(String olsonIdOrGmt, int timeZoneOffsetInMins) {
		applyTimeZone(olsonIdOrGmt, timeZoneOffsetInMins);
	}
	
	@Override
	public ICloneableObject deepClone() {		
		// The resolved ID is passed back in, so an ID such as "GMT+05:30" is used directly through
		// the "GMT" prefix branch.
		return new TimeZoneWrapper(mResolvedOlsonIdOrGmtOffset, mTimeZoneOffsetInMins);
	}

	@Override
	public boolean isEqualsTo(IComparableObject otherObject) {
		if (this == otherObject) {
			return true;
		}
		if (otherObject == null) {
			return false;
		}
		if (getClass() != otherObject.getClass()) {
			return false;
		}
		// Safe to downcast as it is one of my type
		TimeZoneWrapper other = (TimeZoneWrapper) otherObject;
		if (mResolvedOlsonIdOrGmtOffset == null) {
			if (other.mResolvedOlsonIdOrGmtOffset != null) {
				return false;
			}
		} else if (!mResolvedOlsonIdOrGmtOffset.equals(other.mResolvedOlsonIdOrGmtOffset)) {
			return false;
		}

		if (mTimeZone == null) {
			if (other.mTimeZone != null) {
				return false;
			}
		} else if (!mTimeZone.getID().equals(other.mTimeZone.getID())) {
			return false;
		}

		if (mTimeZoneOffsetInMins != other.mTimeZoneOffsetInMins) {
			return false;
		}
		return true;
	}

	@Override
	public int hashOfObject() {
		final int prime = 31;
		int hashOfObject = prime;
		// Computes ((31 + idHash) * 31 + zoneIdHash) * 31 + offset, letting int arithmetic wrap on
		// overflow.
		hashOfObject = hashOfObject + ((mResolvedOlsonIdOrGmtOffset == null) ? 0 : mResolvedOlsonIdOrGmtOffset.hashCode());
		hashOfObject = hashOfObject * prime;
		hashOfObject = hashOfObject + ((mTimeZone == null) ? 0 : mTimeZone.getID().hashCode());
		hashOfObject = hashOfObject * prime;
		hashOfObject = hashOfObject + mTimeZoneOffsetInMins;
		
		return hashOfObject;
	}
	
	@Override
	public String toString() {
		return "TimeZoneWrapper [mTimeZone=" + mTimeZone + ", mResolvedOlsonIdOrGmtOffset="
				+ mResolvedOlsonIdOrGmtOffset + ", mTimeZoneOffsetInMins="
				+ mTimeZoneOffsetInMins + "]";
	}
}
