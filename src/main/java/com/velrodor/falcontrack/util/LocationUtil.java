/*
 * Location helpers. Distance is delegated to the mobile platform's location API, and a directions
 * request URL is assembled from two LocationDTOs. VanilaLocation objects are compared, and found
 * in or removed from lists, by exact latitude and longitude equality rather than identity.
 */
package com.velrodor.falcontrack.util;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.location.VanilaLocation;
import com.velrodor.messenger.sync.dtos.LocationDTO;

public class LocationUtil {

	public static final int DISTANCE_NAN = -1;
	public static final int DISTANCE_0M = 0;
	public static final float DISTANCE_50_METERS = 50.0f;
	public static final int DISTANCE_100_METERS = 100;
	public static final int DISTANCE_150_METERS = 200;
	public static final int DISTANCE_200_METERS = 200;
	public static final int DISTANCE_500_METERS = 500;
	public static final int DISTANCE_1KM = 1000;
	public static final int DISTANCE_2KM = 2000;
	
	public static final double _1KM = 1000;
	public static final double _2KM = 2000;
	
	public static double distanceBetween(LocationDTO location1, LocationDTO location2) {
		return MobilePlatformFactoryLocator.getMobilePlatformFactory().getLocationApi().distanceBetween(location1, location2);
	}
	
	
	public static double distanceBetween(double latitude1, double longitude1, double latitude2, double longitude2) {
		return MobilePlatformFactoryLocator.getMobilePlatformFactory().getLocationApi().distanceBetween(longitude1, latitude1, longitude2, latitude2);
	}
	
	/* DRIVING DISTANCE - GOOGLE MAPS DIRECTION SERVICE REST API */
	//https://maps.googleapis.com/maps/api/directions/json?origin=Toronto&destination=Montreal&sensor=false&client=clientID&signature=signature&key=YOUR-API-KEY-IF-ANY
	public static String getDirectionEndpoint(LocationDTO originLoc, LocationDTO destinationLoc, String browserApiKey) {
		
		// Coordinates are joined with Java's default number formatting and nothing is URL-encoded.
		// Latitude 12.5 and longitude 77.25 give origin=12.5,77.25, and a null key gives key=null.
		String origin = "origin=" + originLoc.latitude + "," + originLoc.longitude;
		String destination = "destination=" + destinationLoc.latitude + "," + destinationLoc.longitude;
		String key = "key=" + browserApiKey;
		
		String params = origin + "&" + destination + "&" + "sensor=false" + "&" + key;
		
		String directionEndPoint = "https://maps.googleapis.com/maps/api/directions/json?";
		return directionEndPoint + params;
	}
	
	
	public static boolean areGeographicallySame(VanilaLocation loc1, VanilaLocation loc2) {
		// Exact equality with no tolerance; if either location is null the result is false, even
		// when both are null.
		boolean geographicallySame = false;
		if(loc1 != null && loc2 != null) {
			geographicallySame = loc1.latitude == loc2.latitude && loc1.longitude == loc2.longitude;
		}
		return geographicallySame;
	}
	
	
	public static boolean isListContainsLocationByGeographicComparison(IGenericList<VanilaLocation> locationList, VanilaLocation checkLocation) {
		boolean locationPresent = false;
		// Linear scan that stops at the first match; a null checkLocation never matches.
		for(VanilaLocation existingLoc : locationList) {
			if(areGeographicallySame(existingLoc, checkLocation)) {
				locationPresent = true;
				break;
			}
		}
		return locationPresent;
	}
	
	
	public static boolean removeLocationIfListContainsByGeographicComparison(IGenericList<VanilaLocation> locationList, VanilaLocation checkLocation) {
		// Removes only the first geographic match and returns at once, so the loop never continues
		// over the list it has just modified; the result is whatever remove reports.
		for(VanilaLocation existingLoc : locationList) {
			if(areGeographicallySame(existingLoc, checkLocation)) {
				return locationList.remove(existingLoc);
			}
		}
		return false;
	}

}
