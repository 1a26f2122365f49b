/*
 * Factory for map-drawing objects and distance math. It turns CircleParams, MarkerParams,
 * PolylineParams and PolygonParams into the options objects that IVanilaMap's add methods accept.
 * It also creates line caps, stroke pattern items, lat-lng bounds and polygons. It measures the
 * distance between two positions, given either as VanilaLocation values or as raw latitude and
 * longitude.
 */
package com.tortalia.mobile.location;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.objectflavor.IVanilaObject;

public interface ILocationApi extends IVanilaObject {
    ICircleOptions newCircleOptions(CircleParams circleParams);

    IButtCap newButtCap();

    ISquareCap newSquareCap();

    IRoundCap newRoundCap();

    ICustomCap newCustomCap(Object bitmap, float refWidth);

    IGap newGap(float length);

    IDot newDot();

    IDash newDash(float length);

    IMarkerOptions newMarkerOptions(MarkerParams params);

    double distanceBetween(VanilaLocation source, VanilaLocation destination);

    double distanceBetween(double sourceLatitude, double sourceLongitude, double destinationLatitude, double destinationLongitude);

    IPolylineOptions newPolylineOptions(PolylineParams polylineParams);

    ILatLngBounds newLatLngBounds();

	IPolygonOptions newPolygonOptions(PolygonParams params);

	IPolygon newPolygon(IGenericList<? extends VanilaLocation> locations);
}
