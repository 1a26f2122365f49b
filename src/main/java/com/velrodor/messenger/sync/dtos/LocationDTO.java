/*
 * Adds sync identity to the inherited location fields: a location uuid, an owning entity uuid, a
 * CRUD marker and a transient list index. equals and hashCode both cover the inherited position,
 * times, speed, bearing and distance plus the two uuids, so they stay consistent. toString prints
 * the best timestamp available, followed by the coordinates.
 */
package com.velrodor.messenger.sync.dtos;

import com.tortalia.mobile.location.VanilaLocation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Represents a geographical location or simply the location as sent as message
 */
public class LocationDTO extends VanilaLocation {
	public static final String CLASS_NAME = LocationDTO.class.getName();
	private static final long serialVersionUID=1L;

	// U:update, D:deleted
	public String CRUDOperation	= "U";

	//Unique ID of this object
	public String location_uuid;

	public String entity_uuid;

	/**
	 * Starts at -1; because it is transient, it is left out of any serialized form.
	 */
	public transient int atIndex = -1;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		LocationDTO that = (LocationDTO) o;

		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
		// the doubleToLongBits values used in hashCode.
		if (Double.compare(that.latitude, latitude) != 0) {
			return false;
		}
		if (Double.compare(that.longitude, longitude) != 0) {
			return false;
		}
		if (locationTime != that.locationTime) {
			return false;
		}
		if (systemTime != that.systemTime) {
			return false;
		}
		if (Double.compare(that.speed, speed) != 0) {
			return false;
		}
		if (Double.compare(that.bearing, bearing) != 0) {
			return false;
		}
		if (Double.compare(that.distance, distance) != 0) {
			return false;
		}
		if (location_uuid != null ? !location_uuid.equals(that.location_uuid) : that.location_uuid != null) {
			return false;
		}
		return !(entity_uuid != null ? !entity_uuid.equals(that.entity_uuid) : that.entity_uuid != null);

	}

	@Override public int hashCode() {
		int result;
		long temp;
		result = location_uuid != null ? location_uuid.hashCode() : 0;
		result = 31 * result + (entity_uuid != null ? entity_uuid.hashCode() : 0);
		temp = Double.doubleToLongBits(latitude);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(longitude);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (int) (locationTime ^ (locationTime >>> 32));
		result = 31 * result + (int) (systemTime ^ (systemTime >>> 32));
		temp = Double.doubleToLongBits(speed);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(bearing);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(distance);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	public String toString() {
		String tmStr = " not set ";
		// A positive systemTime is used first, otherwise a positive locationTime, otherwise the
		// text stays " not set "; times are formatted as HH:mm:ss.SSS in the default locale and
		// time zone.
		if (systemTime > 0) {
			SimpleDateFormat tmStmpFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
			String dateString = tmStmpFormat.format(new Date(systemTime));
			tmStr = dateString;
		} else if (locationTime > 0) {
			SimpleDateFormat tmStmpFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
			String dateString = tmStmpFormat.format(new Date(locationTime));
			tmStr = dateString;
		}
		return toShortString(tmStr);

	}

	/**
	 * Builds the bracketed form: dtStr " not set " with lat 1.5 and lng 2.5 gives "[@ not set ,
	 * lat/lng: (1.5,2.5)]".
	 */
	public String toShortString(String dtStr) {
		return "["+"@"+dtStr+
				", lat/lng: ("+latitude+","+longitude+")]";		
	}
}
