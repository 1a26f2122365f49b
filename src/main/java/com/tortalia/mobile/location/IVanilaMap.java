/*
 * Map abstraction that callers use to move or animate the camera to a point, a location or bounds,
 * and to stop an animation. Callers add circles, markers, polylines and polygons from their
 * options objects and get handles back. They can pick a map type, clear the map, and register an
 * IVanilaMapCallbacks listener for camera and loading events.
 */
package com.tortalia.mobile.location;

import com.tortalia.core.objectflavor.IVanilaObject;

public interface IVanilaMap extends IVanilaObject {
	public static final int MAP_TYPE_NONE = 0;
	/** Basic maps. */
	public static final int MAP_TYPE_NORMAL = 1;
	/** Satellite maps with no labels. */
	public static final int MAP_TYPE_SATELLITE = 2;
	/** Terrain maps. */
	public static final int MAP_TYPE_TERRAIN = 3;
	/** Satellite maps with a transparent layer of major streets. */
	public static final int MAP_TYPE_HYBRID = 4;

	void animateCamera(VanilaLocation latLng, float zoom);
	void animateCameraToLocation(VanilaLocation location);

	void animateCameraBounds(ILatLngBounds latLngBounds, int padding);

	void stopAnimation();

	IPolyline addPolyline(IPolylineOptions options);
	ICircle addCircle(ICircleOptions options);
	IMarker addMarker(IMarkerOptions markerOptions);
	IPolygon addPolygon(IPolygonOptions polygonOptions);

	void setCallbacksListener(IVanilaMapCallbacks callbacksListener);

	/**
	 * mapType is expected to be one of the MAP_TYPE constants declared here, whose values run from
	 * 0 to 4.
	 */
	void setUpMapWithType(int mapType);

	void handleAnyNativeChangesDueToAnimationCancel();

	void clearMap();

}
