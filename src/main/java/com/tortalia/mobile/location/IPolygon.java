/*
 * Handle to a map polygon with its vertex list, tag, visibility, removal and PolygonParams, plus a
 * test for whether a position lies inside.
 */
package com.tortalia.mobile.location;

import com.tortalia.core.collection.IGenericList;

public interface IPolygon {
	IGenericList<? extends VanilaLocation> getLocations();

	void setTag(Object tag);

	Object getTag();

	void remove();

	void setVisible(boolean isVisible);

	PolygonParams getPolygonParams();

	boolean isContains(VanilaLocation latLng);
}
