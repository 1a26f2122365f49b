/*
 * Abstract factory behind which each platform hides its own classes. Core code fetches the
 * implementation from PlatformFactoryLocator, then calls it for services (the get methods) and for
 * new collections, dates, JSON, text builders, time zones and weak references (the new methods).
 * Build and platform facts come back typed to whatever subclass of BuildInfo or PlatformInfo the
 * caller names. Because that cast is unchecked, the caller's target type must match the object the
 * platform filled in.
 */
package com.tortalia.core;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.collection.ISynchronizedList;
import com.tortalia.core.collection.ListBehaviorType;
import com.tortalia.core.collection.MapBehaviorType;
import com.tortalia.core.datatype.ICalendar;
import com.tortalia.core.datatype.IDateTime;
import com.tortalia.core.datatype.IJsonArray;
import com.tortalia.core.datatype.IJsonObject;
import com.tortalia.core.datatype.IStringBuilder;
import com.tortalia.core.eventbus.IEventBus;
import com.tortalia.core.io.IFileAccessor;
import com.tortalia.core.locale.IResourceProvider;
import com.tortalia.core.locale.ITimeZone;
import com.tortalia.core.memorymanagement.IWeakReference;
import com.tortalia.core.text.ISpannableStringBuilder;
import com.tortalia.core.util.ILogger;
import com.tortalia.core.util.IUUIDGenerator;

/**
 * Creates the platform's collections, data types and services, so core code never names a
 * platform class. It is reached through PlatformFactoryLocator.
 */
public interface IPlatformFactory {
	<T extends BuildInfo> T getBuildInfo();

	<T extends PlatformInfo> T getPlatformInfo();

	IEventBus getEventBus();

	ILogger getLogger();

	INumberUtils getNumberUtils();

	IStringUtils getStringUtils();

	IDateTimeUtils getDateTimeUtils();

	IUUIDGenerator getUUIDGenerator();

	IResourceProvider getResourceProvider();

	IFileAccessor getFileAccessor();

	/**
	 * A calendar view of dateTime as seen in timeZone.
	 */
	ICalendar newCalendar(IDateTime dateTime, ITimeZone timeZone);

	IDateTime newDateTime();

	IDateTime newDateTime(long timeInMillis);

	/**
	 * Builds a date from text: inputDate is read by pattern in timeZone.
	 */
	IDateTime newDateTime(String inputDate, String pattern, ITimeZone timeZone);

	IJsonArray newJsonArray(String jsonStr);

	IJsonObject newJsonObject(String jsonStr);

	boolean isObjectOfType(Object object, Class<?> clazz);

	<T> T[] newArray(Class<T> clazz, int count, T defaultValue);

	<T> IGenericList<T> newList();

	<T> IGenericList<T> newListWith(ListBehaviorType listBehavior);

	<T> ISynchronizedList<T> newSynchronizedList(IGenericList<T> list);

	<K, V> IGenericMap<K, V> newMap();

	<K, V> IGenericMap<K, V> newMapWith(MapBehaviorType mapBehavior);

	IStringBuilder newStringBuilder();

	ISpannableStringBuilder newSpannableStringBuilder();

	/**
	 * The first argument takes either an Olson zone id or a GMT-offset id, as its name gives, and
	 * offsetInMins is passed alongside it.
	 */
	ITimeZone newTimeZone(String olsonIdOrGmtOffsetId, int offsetInMins);

	<T> IWeakReference<T> newWeakReference(T object);
}
