/*
 * Gathers positions through include and includeAll, has a build step, and reports the center and
 * north-east and south-west corners.
 */
package com.tortalia.mobile.location;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.exception.VanilaException;

public interface ILatLngBounds {
    void include(VanilaLocation position);

    void includeAll(IGenericList<VanilaLocation> vanilaLocations);

	void build();
	/**
	 * Each corner and center getter declares VanilaException, so callers must handle it.
	 */
	VanilaLocation getCenter() throws VanilaException;
	VanilaLocation getNorthEast() throws VanilaException;
	VanilaLocation getSouthWest() throws VanilaException;
}
