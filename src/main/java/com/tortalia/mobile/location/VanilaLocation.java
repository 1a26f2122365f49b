/*
 * A plain data record for one location fix: position, accuracy, speed, bearing, two timestamps,
 * provider, label, satellite count, distance and address, all public mutable fields.
 */
package com.tortalia.mobile.location;

import com.tortalia.core.io.DataObject;

public class VanilaLocation extends DataObject {

	public final static String	CLASS_NAME	= "com.tortalia.mobile.location.VanilaLocation";

	public double latitude;
	public double longitude;
	public double altitude;
	public double accuracy;
	public double speed;
	public double bearing;
	public long locationTime;
	public long systemTime;
	public String provider;
	public String label;
	public int noOfSatellitesInFix;
	public double distance;
	public String geoAddress;


}
