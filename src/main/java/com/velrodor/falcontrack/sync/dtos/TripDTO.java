/*
 * Holds one trip: start and end coordinates and times, stop-check settings, a device id and a trip
 * type defaulting to -1, with identity decided by trip_uuid alone.
 */
package com.velrodor.falcontrack.sync.dtos;

import com.tortalia.core.io.DataObject;

public class TripDTO extends DataObject {

	public static final String TAG = TripDTO.class.getSimpleName();
	private static final long serialVersionUID = 1L;
	public String CRUDOperation = "U";

	public String trip_uuid;
	public double start_latitude;
	public double start_longitude;
	public double end_latitude;
	public double end_longitude;
	public long start_time;
	public long end_time;
	public int disable_pickup_visited_stops_check;
	public int ignore_stops_check_till_index;
	private String device_id;
	public int trip_type = -1;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only trip_uuid, matching equals: a null uuid gives 31, and any other gives 31
		// plus the string's hash.
		result = prime * result + ((trip_uuid == null) ? 0 : trip_uuid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TripDTO other = (TripDTO) obj;
		// Two trips with null uuids compare equal whatever their other fields hold.
		if (trip_uuid == null) {
			if (other.trip_uuid != null)
				return false;
		} else if (!trip_uuid.equals(other.trip_uuid))
			return false;
		return true;
	}
}
