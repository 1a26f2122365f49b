/*
 * Holds one instant as a java.util.Date and exposes it as IDateTime; epoch milliseconds are the
 * only state that matters. It can pass between Android components as a Parcelable: writeToParcel
 * stores the single long and CREATOR rebuilds the object through readFromParcel. Instances come
 * from the current time, a millisecond value, or a string parsed with a pattern in a given zone.
 */
package com.tortalia.droid.wrappers;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tortalia.core.datatype.IDateTime;
import com.tortalia.core.locale.ITimeZone;
import com.tortalia.core.objectflavor.CloneableObject;
import com.tortalia.core.objectflavor.ICloneableObject;
import com.tortalia.core.objectflavor.IComparableObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeWrapper extends CloneableObject implements Parcelable , IDateTime, Cloneable {

	private static final long serialVersionUID = -7521410593858748476L;

	/**
	 * Public and mutable; setTimeInMilliseconds changes this Date in place, so every holder of the
	 * reference sees the change.
	 */
	public Date mJavaDate;
	
	public static final Creator<DateTimeWrapper> CREATOR = new Creator() {

		@Override
		public final Object[] newArray(final int size) {
			return new DateTimeWrapper[size];
		}

		@Override
		public final Object createFromParcel(final Parcel in) {
			return new DateTimeWrapper(in);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The parcel holds just this long, which readFromParcel must read back at the same
		// position.
		dest.writeLong(mJavaDate.getTime());
	}

	/**
	 * Captures the current time at construction.
	 */
	public DateTimeWrapper() {
		mJavaDate = new Date();
	}

	public DateTimeWrapper(long miliseconds) {
		mJavaDate = new Date(miliseconds);
	}
	
	public DateTimeWrapper(final String dateTime, String inputNPattern, ITimeZone timeZone) {
		
		// A null zone or one with an empty id falls back to TimeZoneWrapper(null, 0) before
		// parsing; the US locale keeps month and day names in English.
		if(timeZone == null || TextUtils.isEmpty(timeZone.getOlsonIdOrGmtOffset())) {
			timeZone = new TimeZoneWrapper(null, 0);
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(inputNPattern, Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone.getOlsonIdOrGmtOffset()));
		try {
			// If parsing fails, the constructor throws IllegalArgumentException.
			mJavaDate = dateFormat.parse(dateTime);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private DateTimeWrapper(final Parcel in) {
		readFromParcel(in);
	}

	public void readFromParcel(final Parcel in) {
		long miliseconds = in.readLong();
		mJavaDate = new Date(miliseconds);
	}

	@Override
	public long getDifferenceInSeconds(IDateTime endDate) {
		// Positive when this instant is later than endDate; integer division truncates toward
		// zero, so 2500 ms gives 2 and -2500 ms gives -2.
		long diffMilliSec = getTimeInMilliseconds() - endDate.getTimeInMilliseconds();
		return diffMilliSec / 1000;
	}

	@Override
	public long getTimeInMilliseconds() {
		return mJavaDate.getTime();
	}

	@Override
	public void setTimeInMilliseconds(long milliseconds) {
		mJavaDate.setTime(milliseconds); 
	}

	@Override
	public ICloneableObject deepClone() {
		// Copies only the millisecond value into a new Date, so the clone does not share
		// mJavaDate.
		return new DateTimeWrapper(mJavaDate.getTime());
	}

	@Override
	public boolean isEqualsTo(IComparableObject obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DateTimeWrapper other = (DateTimeWrapper) obj;
		if (mJavaDate == null) {
			if (other.mJavaDate != null)
				return false;
		} else if (!mJavaDate.equals(other.mJavaDate))
			return false;
		return true;
	}

	@Override
	public int hashOfObject() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mJavaDate == null) ? 0 : mJavaDate.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "DateTimeWrapper [mJavaDate=" + mJavaDate + "]";
	}

}
